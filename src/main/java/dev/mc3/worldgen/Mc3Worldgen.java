package dev.mc3.worldgen;

import dev.mc3.Mc3;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Worldgen entry point: registers MC³'s layered biome source and chunk generator codecs. */
public final class Mc3Worldgen {
    /** The type id of both the layered biome source and the layered chunk generator. */
    private static final Identifier LAYERED = Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "layered");

    private Mc3Worldgen() {
    }

    /** Called once from {@code Mc3.onInitialize}; a second start in the same JVM finds the codecs registered. */
    public static void init() {
        // Registering an id twice would fail. Both codecs are always registered together, so
        // checking the biome source registry stands for both.
        if (BuiltInRegistries.BIOME_SOURCE.containsKey(LAYERED)) {
            return;
        }
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LAYERED, LayeredBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, LAYERED, LayeredChunkGenerator.CODEC);
    }
}
