// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (only the members MC³ calls).
package net.minecraft.world.level.biome;

/** A biome; MC³ handles biomes only through holders. */
public final class Biome {
}
