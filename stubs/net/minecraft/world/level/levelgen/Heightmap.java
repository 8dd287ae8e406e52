// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

/** Per-column top heights of a chunk; only the kinds are used. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR
    }
}
