// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** The world generation settings a server was started with. */
public record WorldGenSettings(WorldOptions options) {
}
