// Stand-in for Minecraft's net.minecraft.world.entity.variant.SpawnContext (only the members MC³ calls).
package net.minecraft.world.entity.variant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Where a mob is being spawned, for picking its variant. */
public record SpawnContext(BlockPos pos, ServerLevel level) {
}
