package dev.mc3.client;

/** Registers the client side of cubic networking and the client cube cache hooks. */
public final class Mc3ClientCubes {
    private Mc3ClientCubes() {}

    /** Called from {@link Mc3Client#onInitializeClient()}; installs nothing yet. */
    public static void init() {
        // MC3-TODO: what it installs arrives with the client issue.
    }
}
