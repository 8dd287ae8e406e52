// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (only the members MC³ calls).
package net.minecraft.world.level.dimension;

/** The fixed properties of a dimension: sky light and the vertical build range. */
public record DimensionType(boolean hasSkyLight, int minY, int height) {
}
