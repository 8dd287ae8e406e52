package dev.mc3.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/** Samples one layer's own biome source at the layer's generator-space quart Y. */
public final class LayerBiomeSource {
    private LayerBiomeSource() {
    }

    /**
     * The layer's biome at a generator-space quart Y, clamped to the quarts the layer generates, so heights
     * above the layer's terrain (or outside the layer) take the biome of its nearest generated height.
     */
    public static Holder<Biome> sample(final Layer layer, final int quartX, final int generatorQuartY,
            final int quartZ, final Climate.Sampler sampler) {
        final int bottom = QuartPos.fromBlock(layer.generatorY(layer.minY()));
        final int top = QuartPos.fromBlock(layer.generatorY(layer.minY() + layer.generationHeight() - 1));
        // bottom and top are the quarts of the lowest and highest generated blocks, both
        // inclusive. Math.clamp throws when bottom exceeds top, so the layer's generation height
        // must be positive.
        return layer.biomeSource().getNoiseBiome(quartX, Math.clamp(generatorQuartY, bottom, top), quartZ, sampler);
    }
}
