package dev.mc3.worldgen;

/** Worldgen entry point: registers MC³'s layered biome source and chunk generator codecs. */
public final class Mc3Worldgen {
    private Mc3Worldgen() {
    }

    /** Called once from {@code Mc3.onInitialize}. */
    public static void init() {
        // MC3-TODO: register LayeredBiomeSource.CODEC and the LayeredChunkGenerator codec.
    }
}
