package dev.mc3.lighting;

/** How much direct sky light reaches a cell at a depth below the nearest cover. */
public final class DirectSkyExposure {
    private DirectSkyExposure() {}

    /** Exposure factor 0..1 for a depth of 0..255 cells below cover (0 is the cover cell). */
    public static float factorForDepth(int depth) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
