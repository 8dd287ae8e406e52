package dev.mc3.worldgen;

import net.minecraft.world.level.chunk.LevelChunkSection;

/** Finds where the downward surface scan can stop: the bottom of the lowest section that is not all air. */
public final class SurfaceAirFloor {
    private SurfaceAirFloor() {
    }

    /** Block Y of the bottom of the lowest non-air section (section i starts at minY + 16 * i), never below minY. */
    public static int floorY(final LevelChunkSection[] sections, final int minY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
