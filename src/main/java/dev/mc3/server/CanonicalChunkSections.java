package dev.mc3.server;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Shared canonical sections of tall-level columns and the placeholders standing in for cube content.
 * The columns of this tree own each of their sections: none is taken from a canonical table, so no
 * section is shared or acquired, and the placeholders are those {@link WindowedColumnSections} marks.
 */
public final class CanonicalChunkSections {
    /** The height of a vanilla overworld column; a level taller than that is a tall level. */
    private static final int VANILLA_OVERWORLD_HEIGHT = 384;

    private CanonicalChunkSections() {}

    /** Whether the chunk belongs to a tall (cubic) level. */
    public static boolean isTallLevel(ChunkAccess chunk) {
        // A level exactly 384 blocks high still counts as vanilla; only a taller one is a tall
        // level.
        return chunk.getHeight() > VANILLA_OVERWORLD_HEIGHT;
    }

    /** Whether the section is a shared canonical instance the column does not own. */
    public static boolean isCanonicalShared(LevelChunkSection section) {
        // This always returns false, so callers treat every section as owned by its column.
        return false;
    }

    /** Whether the section is a placeholder for a slot whose content lives in cubes. */
    public static boolean isWindowedPlaceholder(LevelChunkSection section) {
        return WindowedColumnSections.isPlaceholder(section);
    }

    /** Outstanding acquisitions of the section from the canonical table; above 0 it is not cube-owned yet. */
    public static int canonicalAcquireCount(LevelChunkSection section) {
        // This always returns 0, so no section ever waits on a canonical acquisition before
        // counting as cube-owned.
        return 0;
    }
}
