// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (only the members MC³ calls).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
