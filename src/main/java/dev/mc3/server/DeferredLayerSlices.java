package dev.mc3.server;

/** Post-processing positions deferred across layer slices, in cube-local form. */
final class DeferredLayerSlices {
    private DeferredLayerSlices() {}

    /** Converts a harvested packed post-processing offset to the cube-local packed form. */
    static short cubeLocalPostProcessing(short packed) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
