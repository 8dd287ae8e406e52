package dev.mc3.client;

/** Client profiling and logging hooks. */
public final class Mc3ClientProfiler {
    private Mc3ClientProfiler() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Called from {@link Mc3Client#onInitializeClient()}; installs nothing yet. */
    public static void init() {
    }
}
