// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** The seeded density functions of a generator; the stand-in routes only the final density. */
public record NoiseRouter(DensityFunction finalDensity) {
}
