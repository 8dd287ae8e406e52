package dev.mc3.lighting.cube;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per-column sky cover bitmasks of sections (256 shorts indexed x | z << 4, bit y
 * set where the cell blocks sky), with a bounded cache keyed by section position.
 */
public final class SkyCoverProfiles {

    /** The shared profile of a section with no cover; compared by identity. */
    public static final short[] CLEAR = new short[256];

    /** A cached profile with the section it was taken from. */
    private record Profile(LevelChunkSection section, short[] columns) {}

    // Access-ordered LRU; every access synchronizes on the map itself.
    private final Map<Long, Profile> profiles;

    public SkyCoverProfiles(int capacity) {
        // Access order makes get() refresh an entry's recency, so the least recently used entry is
        // evicted first.
        this.profiles = new LinkedHashMap<>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Profile> eldest) {
                // Checked after each put, so the map holds at most capacity entries.
                return size() > capacity;
            }
        };
    }

    /** The section's cover profile, or {@link #CLEAR} itself when nothing blocks sky. */
    public static short[] extract(LevelChunkSection section) {
        // An all-air section skips the 4096-cell scan.
        if (section.hasOnlyAir()) {
            return CLEAR;
        }
        final short[] columns = new short[256];
        boolean covered = false;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Any dampening stops direct sky, as in the host where only light 15 falling
                    // through cells that dampen nothing keeps its full level.
                    if (section.getBlockState(x, y, z).getLightDampening() > 0) {
                        // The short cast keeps the low 16 bits, so y 15 lands in the sign bit;
                        // treat the value as a bit mask, not a number.
                        columns[x | z << 4] |= (short) (1 << y);
                        covered = true;
                    }
                }
            }
        }
        // A section whose cells dampen nothing also gets the shared CLEAR, so an == test against
        // CLEAR catches every uncovered section.
        return covered ? columns : CLEAR;
    }

    /** The cached {@link #extract} of the section at {@code sectionKey} (a packed SectionPos). */
    public short[] columns(long sectionKey, LevelChunkSection section) {
        synchronized (profiles) {
            final Profile cached = profiles.get(sectionKey);
            // The key holds only 20 bits of Y, so cubes 2^20 apart share it: a hit must also be
            // the very same section.
            if (cached != null && cached.section() == section) {
                return cached.columns();
            }
        }
        // Extraction runs outside the lock so a scan does not block other lookups. Two threads may
        // both extract, and the later put wins.
        final short[] columns = extract(section);
        synchronized (profiles) {
            profiles.put(sectionKey, new Profile(section, columns));
        }
        return columns;
    }
}
