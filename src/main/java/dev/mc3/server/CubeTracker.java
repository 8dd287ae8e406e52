package dev.mc3.server;

import net.minecraft.server.level.ServerPlayer;

/** Tracks which cubes each player sees and owns their cube senders. */
public final class CubeTracker {
    private CubeTracker() {}

    /** The player's cube sender; never {@code null}. */
    public static CubeSender sender(ServerPlayer player) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
