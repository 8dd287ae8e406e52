package dev.mc3.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/** Samples one layer's own biome source at the layer's generator-space quart Y. */
public final class LayerBiomeSource {
    private LayerBiomeSource() {
    }

    public static Holder<Biome> sample(final Layer layer, final int quartX, final int generatorQuartY,
            final int quartZ, final Climate.Sampler sampler) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
