package dev.mc3.client;

/** Client store of received cubes and their mirrors into vanilla chunk sections. */
public final class ClientCubeCache {
    private ClientCubeCache() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of cubes the client knows. */
    public static int knownSectionCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of cubes mirrored into vanilla chunk sections. */
    public static int mirroredSectionCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of cubes waiting to be mirrored. */
    public static int pendingMirrorCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of light updates waiting to be applied for rendering. */
    public static int pendingLightUpdateCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of topology relights queued. */
    public static int pendingTopologyRelightCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
