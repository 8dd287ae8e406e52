// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (only the members MC³ calls).
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate parameters that pick biomes. */
public final class Climate {
    private Climate() {
    }

    /** A quantized climate point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /** The density functions that give the climate at a position. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
    }
}
