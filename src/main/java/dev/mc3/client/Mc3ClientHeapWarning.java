package dev.mc3.client;

/** Warns when the client's heap is too small for cubic levels. */
public final class Mc3ClientHeapWarning {
    private Mc3ClientHeapWarning() {}

    /** Called from {@link Mc3Client#onInitializeClient()}; installs nothing yet. */
    public static void init() {
        // MC3-TODO: what it installs arrives with the client issue.
    }
}
