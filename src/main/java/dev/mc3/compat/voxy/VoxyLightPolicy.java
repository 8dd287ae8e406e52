package dev.mc3.compat.voxy;

/** Decides whether a cube is handed to Voxy given the light layers it has. */
public final class VoxyLightPolicy {
    private VoxyLightPolicy() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether a cube with the given light layers may be ingested into Voxy. */
    public static boolean shouldIngest(boolean dimensionHasSkyLight, boolean hasSky, boolean hasBlock) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
