// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceSystem (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** Builds the surface layers of a chunk; here only a mixin target. */
public class SurfaceSystem {
}
