package dev.mc3.client;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/** Client-side view of whether the open level is an MC³ cubic level and how far it is seen vertically. */
public final class CubicClientState {
    private CubicClientState() {
    }

    /** Whether the client level is an MC³ cubic level, one whose cubes the cube cache holds; false for null. */
    public static boolean isCubic(@Nullable ClientLevel level) {
        return level != null && ClientCubeCache.holdsCubesOf(level);
    }

    /**
     * The vertical view radius in cubes for the given horizontal render distance in chunks: as far as
     * the horizontal one, but never past half the sections of the level's columns, the span a column
     * can mirror; at least one.
     */
    public static int effectiveVerticalViewDistance(ClientLevel level, int horizontalChunks) {
        // The upper bound is raised to at least 1 because Math.clamp throws when min exceeds max.
        // For example, 24 sections and 32 chunks give 12, and 1 section and 8 chunks give 1.
        return Math.clamp(horizontalChunks, 1, Math.max(1, level.getSectionsCount() / 2));
    }
}
