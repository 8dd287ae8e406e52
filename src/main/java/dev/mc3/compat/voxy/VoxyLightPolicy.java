package dev.mc3.compat.voxy;

/**
 * Decides whether a cube is handed to Voxy given the light layers it has. Voxy bakes light into its
 * LODs, so a cube goes in only with the layers its dimension lights it by: the block layer always,
 * the sky layer where the dimension has sky light. A cube still missing one waits for its light
 * update, which ingests it again.
 */
public final class VoxyLightPolicy {
    private VoxyLightPolicy() {
    }

    /** Whether a cube with the given light layers may be ingested into Voxy. */
    public static boolean shouldIngest(boolean dimensionHasSkyLight, boolean hasSky, boolean hasBlock) {
        // Block light is always required. Sky light is required only where the dimension has it,
        // so in a skyless dimension hasSky is ignored.
        return hasBlock && (hasSky || !dimensionHasSkyLight);
    }
}
