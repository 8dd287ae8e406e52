// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver (only the members MC³ calls).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome at a quart position. */
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
