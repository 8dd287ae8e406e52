package dev.mc3.client;

/** Client profiling and logging hooks. */
public final class Mc3ClientProfiler {
    private Mc3ClientProfiler() {}

    /** Called from {@link Mc3Client#onInitializeClient()}; installs nothing yet. */
    public static void init() {
        // MC3-TODO: what it installs arrives with the client issue.
    }
}
