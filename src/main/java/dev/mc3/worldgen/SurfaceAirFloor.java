package dev.mc3.worldgen;

import net.minecraft.world.level.chunk.LevelChunkSection;

/** Finds where the downward surface scan can stop: the bottom of the lowest section that is not all air. */
public final class SurfaceAirFloor {
    private SurfaceAirFloor() {
    }

    /**
     * Block Y of the bottom of the lowest non-air section (section i starts at minY + 16 * i), never below
     * minY; with every section air it is the top of the chunk, so the scan is empty.
     */
    public static int floorY(final LevelChunkSection[] sections, final int minY) {
        for (int i = 0; i < sections.length; i++) {
            if (!sections[i].hasOnlyAir()) {
                // sections[0] air and sections[1] not, with minY -64, gives -48.
                return minY + 16 * i;
            }
        }
        // Top of the chunk: the downward scan covers no blocks.
        return minY + 16 * sections.length;
    }
}
