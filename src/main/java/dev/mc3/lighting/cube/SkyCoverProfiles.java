package dev.mc3.lighting.cube;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per-column sky cover bitmasks of sections (256 shorts indexed x | z << 4, bit y
 * set where the cell blocks sky), with a bounded cache keyed by section position.
 */
public final class SkyCoverProfiles {

    /** The shared profile of a section with no cover; compared by identity. */
    public static final short[] CLEAR = new short[256];

    public SkyCoverProfiles(int capacity) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The section's cover profile, or {@link #CLEAR} itself when nothing blocks sky. */
    public static short[] extract(LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The cached {@link #extract} of the section at {@code sectionKey} (a packed SectionPos). */
    public short[] columns(long sectionKey, LevelChunkSection section) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
