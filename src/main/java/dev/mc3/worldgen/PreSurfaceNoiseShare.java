package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/**
 * Per-column memory of noise-filled sections, so a later pass over the same column can reuse the
 * terrain instead of filling it again.
 * <p>
 * Keyed {@code (layerIndex, chunkPos, randomState)}, with the random state compared by identity.
 * Storage is an access-ordered LRU bounded by the configured number of columns; each column maps
 * real section Y to an independent copy of that section's block states and packed
 * post-processing. Lookups that find no complete column fall through to the normal fill.
 */
final class PreSurfaceNoiseShare {

    /** Default LRU capacity in columns; overridable by system property. */
    static final int DEFAULT_CAPACITY = Integer.getInteger("mc3.preSurfaceNoiseShare.columns", 256);

    /**
     * Identity of the random state matters, so equals and hashCode are overridden; a record's
     * default would compare it with its own equals.
     */
    private record Key(int layerIndex, long chunkPos, RandomState randomState) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key key
                    && layerIndex == key.layerIndex
                    && chunkPos == key.chunkPos
                    && randomState == key.randomState;
        }

        @Override
        public int hashCode() {
            // Uses the identity hash so it agrees with the == test in equals; two equal-looking
            // random states land in different entries.
            return (31 * layerIndex + Long.hashCode(chunkPos)) * 31 + System.identityHashCode(randomState);
        }
    }

    /** One section's share: a copy of its block states (null when all air) plus its packed post-processing. */
    private record Snapshot(@Nullable PalettedContainer<BlockState> states, short @Nullable [] postProcessing) {}

    private final int capacity;
    // Access-ordered LRU; every access synchronizes on the map itself.
    private final Map<Key, Int2ObjectOpenHashMap<Snapshot>> columns;
    /**
     * Counters are atomic because tryFill bumps hits outside the map lock.
     */
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    PreSurfaceNoiseShare(int capacity) {
        this.capacity = capacity;
        // The third argument true makes iteration order access order, so get as well as put
        // refreshes a column and the eldest entry is the least recently used.
        columns = new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, Int2ObjectOpenHashMap<Snapshot>> eldest) {
                // Evicts at most one column per insertion; with capacity 3, the fourth put drops
                // the least recently touched column.
                return size() > PreSurfaceNoiseShare.this.capacity;
            }
        };
    }

    private static Key key(int layerIndex, ChunkPos pos, RandomState randomState) {
        return new Key(layerIndex, pos.pack(), randomState);
    }

    /** Captures every section of a filled chunk. */
    void publish(int layerIndex, RandomState randomState, ProtoChunk filled) {
        // The full int range admits every section the chunk has.
        publish(layerIndex, randomState, filled, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Captures only real sections within the inclusive range {@code [minSectionY, maxSectionY]}. */
    void publish(int layerIndex, RandomState randomState, ProtoChunk filled,
                 int minSectionY, int maxSectionY) {
        // A capacity of zero or less turns the share off: nothing is stored and tryFill always
        // misses.
        if (capacity <= 0) {
            return;
        }
        LevelChunkSection[] sections = filled.getSections();
        ShortList[] postProcessing = filled.getPostProcessing();
        // Copies are built before taking the lock so the section copies do not stall other
        // threads.
        Int2ObjectOpenHashMap<Snapshot> copies = new Int2ObjectOpenHashMap<>(sections.length);
        for (int i = 0; i < sections.length; i++) {
            int sectionY = filled.getSectionYFromSectionIndex(i);
            if (sectionY < minSectionY || sectionY > maxSectionY) {
                continue;
            }
            LevelChunkSection section = sections[i];
            ShortList packed = postProcessing[i];
            // copy() detaches the share from future mutation of the chunk, while an all-air
            // section is represented by absence.
            copies.put(filled.getSectionYFromSectionIndex(i), new Snapshot(
                    section.hasOnlyAir() ? null : section.getStates().copy(),
                    packed == null || packed.isEmpty() ? null : packed.toShortArray()));
        }
        // A later publish for the same key merges into the stored column rather than replacing it,
        // so partial publishes over disjoint Y ranges build up a full column.
        Key key = key(layerIndex, filled.getPos(), randomState);
        synchronized (columns) {
            Int2ObjectOpenHashMap<Snapshot> existing = columns.get(key);
            if (existing == null) {
                columns.put(key, copies);
            } else {
                // Sections already captured for this column keep their earlier copy.
                copies.forEach(existing::putIfAbsent);
            }
        }
    }

    /**
     * Installs copies of the stored sections and post-processing into {@code target}. Serves only
     * when every section of the target is present in the stored column.
     *
     * @return whether the column was served
     */
    boolean tryFill(int layerIndex, RandomState randomState, ProtoChunk target) {
        // With the share off, no miss is counted either.
        if (capacity <= 0) {
            return false;
        }
        LevelChunkSection[] sections = target.getSections();
        // Snapshots are gathered under the lock and installed after it, so the copying below runs
        // unlocked; a snapshot is never changed after it is stored, only read.
        Snapshot[] found = new Snapshot[sections.length];
        Key key = key(layerIndex, target.getPos(), randomState);
        synchronized (columns) {
            Int2ObjectOpenHashMap<Snapshot> column = columns.get(key);
            if (column == null) {
                misses.incrementAndGet();
                return false;
            }
            for (int i = 0; i < sections.length; i++) {
                Snapshot snapshot = column.get(target.getSectionYFromSectionIndex(i));
                // A single absent section makes the whole lookup a miss and leaves target
                // untouched, since nothing is written until every section is found.
                if (snapshot == null) {
                    misses.incrementAndGet();
                    return false;
                }
                found[i] = snapshot;
            }
        }
        for (int i = 0; i < sections.length; i++) {
            Snapshot snapshot = found[i];
            // A null state stands for an all-air section; the target's own section is kept as is.
            if (snapshot.states() != null) {
                // The stored container is copied again so the target can mutate its section
                // without changing the share; the target's biomes stay.
                sections[i] = new LevelChunkSection(snapshot.states().copy(), sections[i].getBiomes());
            }
            if (snapshot.postProcessing() != null) {
                // The array is cloned because wrap keeps the array it is given.
                target.addPackedPostProcess(ShortArrayList.wrap(snapshot.postProcessing().clone()), i);
            }
        }
        hits.incrementAndGet();
        return true;
    }

    long hits() {
        return hits.get();
    }

    long misses() {
        return misses.get();
    }

    /** The section Ys stored for a column; empty when the column is not stored. */
    SortedSet<Integer> sectionYs(int layerIndex, RandomState randomState, ChunkPos pos) {
        synchronized (columns) {
            Int2ObjectOpenHashMap<Snapshot> column = columns.get(key(layerIndex, pos, randomState));
            return column == null ? new TreeSet<>() : new TreeSet<>(column.keySet());
        }
    }

    @Nullable
    PalettedContainer<BlockState> states(int layerIndex, RandomState randomState, ChunkPos pos, int sectionY) {
        synchronized (columns) {
            // Throws NullPointerException when the column or section is not stored; callers check
            // sectionYs first.
            return columns.get(key(layerIndex, pos, randomState)).get(sectionY).states();
        }
    }

    short[] postProcessing(int layerIndex, RandomState randomState, ChunkPos pos, int sectionY) {
        synchronized (columns) {
            // Unlike tryFill this hands out the stored array itself, not a clone.
            short[] packed = columns.get(key(layerIndex, pos, randomState)).get(sectionY).postProcessing();
            // An empty result stands for no post-processing.
            return packed == null ? new short[0] : packed;
        }
    }

    void clear() {
        synchronized (columns) {
            columns.clear();
        }
    }

    int size() {
        synchronized (columns) {
            return columns.size();
        }
    }
}
