package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/** Post-processing positions deferred across layer slices, in cube-local form. */
final class DeferredLayerSlices {
    private DeferredLayerSlices() {}

    /**
     * Converts a harvested packed post-processing offset (a proto chunk's {@code x|y<<4|z<<8}) to the
     * cube-local packed form ({@link CubePos#packLocal}, {@code y<<8|z<<4|x}).
     */
    static short cubeLocalPostProcessing(short packed) {
        // For example, packed 0x321 holds x = 1, y = 2, z = 3, and becomes packLocal(1, 2, 3).
        return CubePos.packLocal(packed & 15, packed >> 4 & 15, packed >> 8 & 15);
    }
}
