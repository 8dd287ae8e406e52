// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;

/** Generates the chunks of a level from its biome source. */
public abstract class ChunkGenerator {
    /** Codes any generator as its registered {@code type} plus that type's fields. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch("type", ChunkGenerator::codec, Function.identity()));

    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
