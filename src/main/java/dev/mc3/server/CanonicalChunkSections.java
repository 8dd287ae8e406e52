package dev.mc3.server;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Shared canonical sections of tall-level columns and the placeholders standing in for cube content. */
public final class CanonicalChunkSections {
    private CanonicalChunkSections() {}

    /** Whether the chunk belongs to a tall (cubic) level. */
    public static boolean isTallLevel(ChunkAccess chunk) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the section is a shared canonical instance the column does not own. */
    public static boolean isCanonicalShared(LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the section is a placeholder for a slot whose content lives in cubes. */
    public static boolean isWindowedPlaceholder(LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Outstanding acquisitions of the section from the canonical table; above 0 it is not cube-owned yet. */
    public static int canonicalAcquireCount(LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
