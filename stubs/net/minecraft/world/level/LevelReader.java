// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (only the members MC³ calls).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public interface LevelReader extends LevelHeightAccessor {
    RegistryAccess registryAccess();
}
