package dev.mc3.client;

import dev.mc3.Mc3;

/** Warns when the client's heap is too small for cubic levels. */
public final class Mc3ClientHeapWarning {
    /** The smallest maximum heap, in MiB, that holds a cubic level's cubes without full-GC stalls. */
    static final long MIN_HEAP_MIB = 4096;

    private Mc3ClientHeapWarning() {}

    /** Called from {@link Mc3Client#onInitializeClient()}: logs {@code MC3-HEAP} once when the heap is too small. */
    public static void init() {
        // maxMemory is in bytes, and the integer division rounds down, so a heap just under 4096
        // MiB still warns.
        long maxMib = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (maxMib < MIN_HEAP_MIB) {
            Mc3.LOGGER.warn("MC3-HEAP the client's maximum heap is {} MiB, below the {} MiB cubic levels need;"
                    + " raise -Xmx to avoid full-GC stalls while flying through new terrain (see README.md)",
                    maxMib, MIN_HEAP_MIB);
        }
    }
}
