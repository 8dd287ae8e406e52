package dev.mc3.server.storage;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/** A scheduled block or fluid tick stored with its cube, at a local position and absolute game time. */
public final class StoredTick {
    private StoredTick() {}

    /** A tick of {@code type} at local 0..15 coordinates, due at {@code triggerGameTime}. */
    public static StoredTick of(Identifier type, int localX, int localY, int localZ,
                                long triggerGameTime, TickPriority priority, long subTickOrder) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
