package dev.mc3.lighting;

/**
 * How much direct sky light reaches a cell at a depth below the nearest cover above it. The cover
 * cell itself gets none; the deeper a cell sits under the cover, the more sky it sees around it, up
 * to full sky at the top of a 16-cube band (255 cells), where a cover further up is no longer
 * counted and the cell is open sky anyway.
 */
public final class DirectSkyExposure {
    /** The deepest depth a band can hold: cover in its top cell over a cell in its bottom one. */
    private static final float BAND_DEPTH = 255.0F;

    /**
     * Worked values: factorForDepth(51) is 0.2 and factorForDepth(255) is 1. Larger depths also
     * give 1, and negative depths give 0.
     */
    private DirectSkyExposure() {}

    /** Exposure factor 0..1 for a depth of 0..255 cells below cover (0 is the cover cell). */
    public static float factorForDepth(int depth) {
        // Linear, so a column's light climbs evenly from 0 at the cover to 15 at the band's edge,
        // meeting the full sky just past it without a seam.
        return Math.clamp(depth / BAND_DEPTH, 0.0F, 1.0F);
    }
}
