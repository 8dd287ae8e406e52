package dev.mc3.client;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/** Client-side view of whether the open level is an MC³ cubic level and how far it is seen vertically. */
public final class CubicClientState {
    private CubicClientState() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the client level is an MC³ cubic level; false for null. */
    public static boolean isCubic(@Nullable ClientLevel level) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The vertical view radius in cubes for the given horizontal render distance in chunks. */
    public static int effectiveVerticalViewDistance(ClientLevel level, int horizontalChunks) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
