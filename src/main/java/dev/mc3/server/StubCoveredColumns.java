package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;

/**
 * Saves tall columns with stub sections in place of sections whose content is
 * held by cubes. The region entry carries no payload for a covered slot, so
 * every such slot must be resolvable from a cube (resident, regenerable, or
 * persisted on disk), and dirty durable residents must be flushed before the
 * entry is encoded.
 *
 * <p>Each covered section is classified by its cube:
 *
 * <ul>
 *   <li>Not resident: regenerable or already on disk, so stubbing needs no
 *       further work.
 *   <li>Resident and clean: nothing to flush.
 *   <li>Resident, dirty and requiring durability: its save must complete before
 *       the entry is encoded.
 *   <li>Resident, dirty, not requiring durability: nothing to flush.
 * </ul>
 */
public final class StubCoveredColumns {

    /** Chunk-data marker set on column entries written with stub sections. */
    public static final String STUB_COLUMN_TAG = "mc3:stub_column";

    /** What column serialization needs to know about the cubes of a column. */
    public interface CoverageAuthority {

        /** The live cube at {@code pos}, or {@code null} when absent. */
        @Nullable ResidentCube resident(CubePos pos);

        /** Whether {@code pos}'s cube is persisted in the disk store. */
        boolean isPersistedOnDisk(CubePos pos);

        /** Whether {@code pos} can be regenerated without a stored copy. */
        default boolean isRegenerable(CubePos pos) {
            // Default: nothing counts as regenerable, so only residents and persisted cubes can
            // cover a slot.
            return false;
        }

        /** Whether the store holds no cube for this column. Conservative
         *  implementations return {@code false}. */
        default boolean columnHoldsNoStoredCubes(int cubeX, int cubeZ) {
            // Returning false never allows a slot to be skipped on the assumption that the column
            // is empty.
            return false;
        }
    }

    /**
     * The stubbable sections of one column plus the residents whose save the
     * caller must await before encoding.
     *
     * @param sectionYs       section Y of each stubbable section, in section index order
     * @param sections        the covered live sections, compared by identity
     * @param dirtyResidents  residents to flush; empty when nothing is dirty
     */
    public record StubScan(int[] sectionYs, Set<LevelChunkSection> sections,
                           List<ResidentCube> dirtyResidents) {
        /** Whether any dirty resident must be saved before the column is encoded. */
        public boolean hasFlushWork() {
            // Scheduling and barriers are skipped when this is false.
            return !dirtyResidents.isEmpty();
        }
    }

    private StubCoveredColumns() {}

    private record Plan(ChunkAccess chunk, StubScan scan) {}

    /** The plan of the column encode currently running on this thread. */
    private static final ThreadLocal<@Nullable Plan> CURRENT_PLAN = new ThreadLocal<>();

    /**
     * Scans the column about to be encoded on this thread and stores the result
     * for {@link #isCoveredSlot} and {@link #finishPlan}.
     */
    public static void beginPlan(ServerLevel level, ChunkAccess chunk) {
        Mc3Config config = Mc3Config.get();
        Plan plan = null;
        if (config.stubCoveredColumnSaves
                && config.windowedColumnSections
                && Cubic.isCubic(level)) {
            // Planning looks through an imposter wrapper, but the plan keeps the chunk as passed,
            // because later calls compare by identity against that object.
            ChunkAccess unwrapped = chunk instanceof ImposterProtoChunk imposter
                    ? imposter.getWrapped()
                    : chunk;
            // Only fully generated tall level chunks are planned.
            if (unwrapped instanceof LevelChunk
                    && CanonicalChunkSections.isTallLevel(unwrapped)
                    && unwrapped.getPersistedStatus().isOrAfter(net.minecraft.world.level.chunk.status.ChunkStatus.FULL)) {
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                if (repository != null) {
                    StubScan scan = scanColumn(unwrapped, coverageAuthorityFor(repository));
                    if (scan != null) {
                        plan = new Plan(chunk, scan);
                    }
                }
            }
        }
        // Always overwrites, clearing any plan left on this thread from a column that never
        // reached finishPlan.
        CURRENT_PLAN.set(plan);
    }

    /**
     * Whether {@code live} is a section the current plan covers for this chunk.
     * {@code false} outside a beginPlan..finishPlan window.
     */
    public static boolean isCoveredSlot(ChunkAccess chunk, LevelChunkSection live) {
        Plan plan = CURRENT_PLAN.get();
        // Comparison by identity means a wrapper and its wrapped chunk are different chunks here.
        return plan != null && plan.chunk() == chunk && plan.scan().sections().contains(live);
    }

    /**
     * Ends the plan for this thread and returns its scan, or {@code null} when
     * the column was not planned or the plan belongs to another chunk.
     */
    public static @Nullable StubScan finishPlan(ChunkAccess chunk) {
        Plan plan = CURRENT_PLAN.get();
        // The plan is removed even when it belongs to another chunk, so a mismatched call discards
        // that plan.
        CURRENT_PLAN.remove();
        // Returns null for a mismatched chunk even though the plan was discarded.
        return plan != null && plan.chunk() == chunk ? plan.scan() : null;
    }

    /**
     * Replaces every covered snapshot section with a stub section and fails
     * unless the replacement count matches the plan, so no live section leaks
     * into the save.
     */
    public static int replaceCoveredSections(PalettedContainerFactory containerFactory,
                                             List<SerializableChunkData.SectionData> sectionData,
                                             int[] coveredYs) {
        if (coveredYs.length == 0) {
            return 0;
        }
        // Match entries by their Y rather than by position in the list.
        IntSet covered = new IntOpenHashSet(coveredYs);
        int replaced = 0;
        for (int i = 0; i < sectionData.size(); i++) {
            SerializableChunkData.SectionData entry = sectionData.get(i);
            LevelChunkSection section = entry.chunkSection();
            // Entries without a section are skipped, so a covered Y that only maps to such an
            // entry leaves the count short and the check below fails.
            if (section != null && covered.contains(entry.y())) {
                sectionData.set(i, new SerializableChunkData.SectionData(
                        entry.y(),
                        WindowedColumnSections.createSnapshotStubSection(containerFactory, section),
                        entry.blockLight(),
                        entry.skyLight()));
                replaced++;
            }
        }
        // The count check catches both a covered Y missing from the snapshot and a Y appearing in
        // two entries; either way the save is refused rather than written partially.
        if (replaced != coveredYs.length) {
            throw new IllegalStateException("Stub plan covered " + coveredYs.length
                    + " slots but the snapshot held " + replaced
                    + " matching entries; refusing to leak a live section into the save");
        }
        return replaced;
    }

    /**
     * Issues a save for each dirty resident of the scan and returns the save
     * futures.
     */
    public static List<CompletableFuture<Void>> scheduleCubeSaves(LevelCubeRepository repository,
                                                                  StubScan scan) {
        if (!scan.hasFlushWork()) {
            return List.of();
        }
        List<CompletableFuture<Void>> saves = new ArrayList<>(scan.dirtyResidents().size());
        for (ResidentCube resident : scan.dirtyResidents()) {
            // The returned list can be shorter than dirtyResidents when a save is refused; those
            // residents get no barrier.
            try {
                saves.add(repository.save(resident));
            } catch (IllegalArgumentException ignored) {
                // Residents the repository refuses to save are skipped.
            }
        }
        return saves;
    }

    /**
     * Combines the cube saves into one future that completes when all of them
     * have. On failure the reminder runs and the future fails.
     *
     * @return the combined future, already completed when there are no saves
     */
    public static CompletableFuture<Void> cubeSaveBarrier(
            List<CompletableFuture<Void>> cubeSaves,
            ChunkPos pos,
            Runnable unsavedReminder) {
        if (cubeSaves.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // allOf fails if any single save fails, but only after all of them have finished.
        return CompletableFuture.allOf(cubeSaves.toArray(CompletableFuture[]::new))
                .handle((ignored, failure) -> {
                    if (failure == null) {
                        return null;
                    }
                    // The reminder runs before the failure propagates, so the dirty cubes stay
                    // marked for a later retry.
                    unsavedReminder.run();
                    throw new IllegalStateException(
                            "Stub-covered column save of " + pos
                                    + " could not flush its dirty content cubes first; refusing to commit a payload-free region entry",
                            failure);
                });
    }

    /** Runs the supplier on the executor once the barrier, if any, has completed
     *  successfully. */
    public static <T> CompletableFuture<T> encodeAfterSaveBarrier(
            @Nullable CompletableFuture<Void> barrier,
            Supplier<T> supplier,
            Executor executor) {
        if (barrier == null) {
            return CompletableFuture.supplyAsync(supplier, executor);
        }
        // If the barrier failed, the supplier never runs and the returned future fails with the
        // same cause.
        return barrier.thenApplyAsync(ignored -> supplier.get(), executor);
    }

    /**
     * Executor that hands each task to the delegate once the barrier, if any,
     * has completed, whether or not it failed.
     */
    public static Executor executeAfterSaveBarrier(@Nullable CompletableFuture<Void> barrier,
                                                   Executor delegate) {
        if (barrier == null) {
            return delegate;
        }
        // Unlike encodeAfterSaveBarrier, the command runs even after a failed barrier; each
        // command registers its own callback, so several commands can run in any order once the
        // barrier completes.
        return command -> barrier.whenComplete((ignored, failure) -> delegate.execute(command));
    }

    /** Identifies a column within one level. */
    private record ColumnKey(int levelId, long pos) {}

    private static final java.util.concurrent.atomic.AtomicLong SNAPSHOT_SEQ =
            new java.util.concurrent.atomic.AtomicLong();
    /** Bounded record of the newest committed snapshot per column; on overflow
     *  the least recently used key is dropped. */
    private static final int NEWEST_COMMIT_CAPACITY = 65_536;
    /**
     * Access order makes get and put refresh recency, so the eldest entry is the least recently
     * touched column, not the oldest inserted.
     */
    private static final Map<ColumnKey, Long> NEWEST_COMMIT = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ColumnKey, Long> eldest) {
            return size() > NEWEST_COMMIT_CAPACITY;
        }
    };

    /** Returns a new, increasing snapshot sequence number. */
    public static long stampSnapshot() {
        // Sequence numbers are shared across all levels and columns; starting from 1 they only
        // grow within a run.
        return SNAPSHOT_SEQ.incrementAndGet();
    }

    /**
     * Records {@code seq} as the column's newest commit unless a newer one is
     * already recorded, and returns whether it was recorded. Columns are keyed
     * by the level's identity hash and the packed chunk position.
     */
    public static boolean commitIfNewest(@Nullable Object level, ChunkPos pos, long seq) {
        // Identity hashes can collide between levels, and a null level maps to one fixed key, so
        // two columns may share an entry.
        ColumnKey key = new ColumnKey(System.identityHashCode(level), pos.pack());
        // The map is not thread-safe and access order mutates it even on get, so every access must
        // hold this lock.
        synchronized (NEWEST_COMMIT) {
            Long newest = NEWEST_COMMIT.get(key);
            // An equal sequence is accepted, so committing the same snapshot twice succeeds; only
            // a strictly newer recorded sequence rejects.
            if (newest != null && newest > seq) {
                return false;
            }
            NEWEST_COMMIT.put(key, seq);
            return true;
        }
    }

    /** Raised when a column snapshot is older than the newest committed one. */
    public static final class StaleColumnSnapshotException extends IllegalStateException {
        public StaleColumnSnapshotException(ChunkPos pos, long seq) {
            super("Stub-covered column snapshot " + seq + " of " + pos
                    + " is older than the newest committed one; skipping the stale write");
        }
    }

    /**
     * Throws when a strictly newer snapshot of the same column was already committed, so the older
     * write is dropped.
     */
    public static void requireNewestSnapshot(@Nullable Object level, ChunkPos pos, long seq) {
        if (!commitIfNewest(level, pos, seq)) {
            throw new StaleColumnSnapshotException(pos, seq);
        }
    }

    /** Fails, after running the reminder, unless every cube save has already
     *  completed successfully. */
    public static void requireCubeSavesComplete(List<CompletableFuture<Void>> cubeSaves,
                                                ChunkPos pos,
                                                Runnable unsavedReminder) {
        if (cubeSaves.isEmpty()) {
            return;
        }
        try {
            for (CompletableFuture<Void> cubeSave : cubeSaves) {
                // This check never waits: a save still pending counts as a failure, so callers
                // must await the barrier before reaching here.
                if (!cubeSave.isDone()) {
                    throw new IllegalStateException("durability barrier is still pending");
                }
                // join rethrows a failed save as CompletionException, caught below together with
                // the pending case.
                cubeSave.join();
            }
        } catch (java.util.concurrent.CompletionException | IllegalStateException failure) {
            unsavedReminder.run();
            throw new IllegalStateException("Stub-covered column save of " + pos
                            + " reached encoding before its content cubes were durable; refusing to commit a payload-free region entry",
                    failure);
        }
    }

    public static void verifyCovered(ChunkPos pos, int[] coveredYs,
                                     @Nullable CoverageAuthority authority,
                                     Runnable unsavedReminder) {
        for (int sectionY : coveredYs) {
            CubePos cube = CubePos.of(pos.x(), sectionY, pos.z());
            // A null authority treats every slot as unresolvable, so any non-empty coveredYs
            // fails; an empty array always passes.
            boolean covered = authority != null
                    && (authority.resident(cube) != null
                    || authority.isRegenerable(cube)
                    || authority.isPersistedOnDisk(cube));
            if (!covered) {
                unsavedReminder.run();
                throw new IllegalStateException("Stub-covered column save of " + pos
                        + " cannot resolve cube " + cube
                        + " (no resident, no persisted file); refusing to drop its section payload");
            }
        }
    }

    public static CoverageAuthority coverageAuthorityFor(LevelCubeRepository repository) {
        return new CoverageAuthority() {
            @Override
            public @Nullable ResidentCube resident(CubePos pos) {
                return repository.getIfLoaded(pos).orElse(null);
            }

            @Override
            public boolean isPersistedOnDisk(CubePos pos) {
                return repository.isPersistedOnDisk(pos);
            }

            @Override
            public boolean isRegenerable(CubePos pos) {
                return repository.isRegenerableWithoutStoreCopy(pos);
            }

            @Override
            public boolean columnHoldsNoStoredCubes(int cubeX, int cubeZ) {
                return repository.columnHoldsNoStoredCubes(cubeX, cubeZ);
            }
        };
    }

    /**
     * The authority view of a level, or {@code null} when the level has no cube
     * repository.
     */
    public static @Nullable CoverageAuthority coverageAuthorityFor(ServerLevel level) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository == null ? null : coverageAuthorityFor(repository);
    }

    public static void writeStubMarker(CompoundTag chunkData) {
        chunkData.putBoolean(STUB_COLUMN_TAG, true);
    }

    public static boolean readStubMarker(CompoundTag chunkData) {
        // Entries without the tag read as not stubbed.
        return chunkData.getBooleanOr(STUB_COLUMN_TAG, false);
    }

    /**
     * @return the scan, or {@code null} when the column has no stubbable section
     */
    static @Nullable StubScan scanColumn(ChunkAccess chunk, CoverageAuthority authority) {
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos pos = chunk.getPos();

        IntArrayList ys = null;
        Set<LevelChunkSection> covered = null;
        List<ResidentCube> dirtyResidents = null;
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // Null slots and canonical shared sections are never stubbed; shared sections are not
            // owned by this column.
            if (section == null || CanonicalChunkSections.isCanonicalShared(section)) {
                continue;
            }

            boolean windowed = CanonicalChunkSections.isWindowedPlaceholder(section);
            // A plain all-air section gains nothing from a stub and is written as is.
            if (!windowed && section.hasOnlyAir()) {
                continue;
            }

            ResidentCube dirty = null;
            // A windowed placeholder holding only air is stubbed without consulting any cube, so
            // it needs no resident, regenerable or persisted copy and never adds flush work.
            if (!windowed || !section.hasOnlyAir()) {
                // A non-placeholder section still acquired through the canonical table is left in
                // the payload, since its content is not yet owned by a cube.
                if (!windowed
                        && CanonicalChunkSections.canonicalAcquireCount(section) > 0) {
                    continue;
                }
                CubePos cube = CubePos.of(pos.x(), chunk.getSectionYFromSectionIndex(i), pos.z());
                ResidentCube resident = authority.resident(cube);
                if (resident != null) {
                    if (resident.isDirty() && resident.requiresDurability()) {
                        dirty = resident;
                    }
                } else if (!authority.isRegenerable(cube)
                        && !authority.isPersistedOnDisk(cube)) {
                    continue;
                }
            }
            // The collections are created lazily so that a column with nothing stubbable allocates
            // nothing and yields null.
            if (ys == null) {
                ys = new IntArrayList();
                // Identity semantics matter here: two distinct sections with equal content must
                // not be confused, and isCoveredSlot tests the exact live instance.
                covered = Collections.newSetFromMap(new IdentityHashMap<>());
            }
            ys.add(chunk.getSectionYFromSectionIndex(i));
            covered.add(section);
            if (dirty != null) {
                if (dirtyResidents == null) {
                    dirtyResidents = new ArrayList<>();
                }
                dirtyResidents.add(dirty);
            }
        }
        // A scan always has at least one Y when returned, and dirtyResidents is never null.
        return ys == null ? null : new StubScan(ys.toIntArray(), covered,
                dirtyResidents == null ? List.of() : dirtyResidents);
    }
}
