package dev.mc3.server;

/** Statistics of the terrain pipeline. */
public final class TerrainStats {
    private TerrainStats() {}

    /** One-line terrain pipeline stats for trace lines. */
    public static String summary() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
