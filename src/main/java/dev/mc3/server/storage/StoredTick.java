package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/**
 * A scheduled block or fluid tick stored with its cube, at a packed local position (as
 * {@link CubePos#packLocal} packs it) and absolute game time.
 */
public record StoredTick(Identifier type, short localPosition, long triggerGameTime, TickPriority priority,
                         long subTickOrder) {

    /** A tick of {@code type} at local 0..15 coordinates, due at {@code triggerGameTime}. */
    public static StoredTick of(Identifier type, int localX, int localY, int localZ,
                                long triggerGameTime, TickPriority priority, long subTickOrder) {
        // Callers pass coordinates local to the cube, 0..15 on each axis; the trigger time stays
        // absolute game time, not a delay.
        return new StoredTick(type, CubePos.packLocal(localX, localY, localZ), triggerGameTime, priority, subTickOrder);
    }
}
