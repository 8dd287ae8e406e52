// Stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick (only the members MC³ calls).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A block or fluid tick scheduled at a position for a game time. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
}
