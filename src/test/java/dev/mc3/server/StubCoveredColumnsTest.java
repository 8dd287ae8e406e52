/*
 * Drives StubCoveredColumns' save path step by step, as the chunk-save mixins drive it. beginPlan
 * and finishPlan scan a column for sections covered by cubes, and the dirty residents found are
 * saved. A barrier holds encoding until those saves finish. Inside it the encoder checks that the
 * saves are complete, coverage holds and the snapshot is newest, then replaces covered sections
 * with stubs and writes the marker. Other tests take the failure paths, where the reminder marks
 * the column unsaved again. One level and its repository, loaded once, serve all tests.
 */
package dev.mc3.server;

import static dev.mc3.server.StubCoveredColumns.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stub-covered column saves, driven as the chunk-save mixins drive them, on the preset's tall overworld. */
class StubCoveredColumnsTest {
    /**
     * Static because the level is loaded once in a static setup that needs the folder.
     */
    @TempDir
    static Path world;
    private static ServerLevel level;
    private static LevelCubeRepository repository;

    @BeforeAll
    static void loadTheOverworld() throws Exception {
        level = PresetWorld.load(PresetWorld.start(), world, true);
        repository = LevelCubeRepository.getIfPresentOrNull(level);
    }

    @AfterAll
    static void unload() {
        ServerWorldEvents.UNLOAD.invoker().onWorldUnload(level.getServer(), level);
    }

    /** A column whose section at {@code y} holds a block. */
    private static LevelChunk columnWithBlockAt(int x, int y, int z) {
        LevelChunk column = new LevelChunk(level, new ChunkPos(x, z));
        // Sections are indexed from the lowest section y, so y minus getMinSectionY is the array
        // slot; e.g. with a lowest section of -4, y 4 is slot 8.
        column.getSections()[y - column.getMinSectionY()].setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
        return column;
    }

    @Test
    void aCoveredColumnFlushesItsDirtyCubeBeforeItsEntryIsEncodedWithStubsAndTheMarker() {
        ResidentCube changed = repository.want(CubePos.of(0, 4, 0)).join();
        changed.setBlockState(1, 2, 3, Blocks.STONE.defaultBlockState());
        LevelChunk column = columnWithBlockAt(0, 4, 0);
        // Section 5 has a block too, but no cube change, so the scan lists it as covered only
        // because it can be regenerated.
        column.getSections()[5 - column.getMinSectionY()].setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
        LevelChunkSection live = column.getSections()[4 - column.getMinSectionY()];
        ChunkPos pos = column.getPos();
        // The reminder marks the column unsaved again; tryMarkSaved clears that state now so the
        // check at the end can show whether a refusal ran the reminder.
        Runnable reminder = column::markUnsaved;
        assertTrue(column.tryMarkSaved());

        // beginPlan comes before the column data is copied and finishPlan after, the order the
        // save mixins use.
        beginPlan(level, column);
        assertTrue(isCoveredSlot(column, live));
        SerializableChunkData data = SerializableChunkData.copyOf(level, column);
        StubScan scan = finishPlan(column);
        assertArrayEquals(new int[] {4, 5}, scan.sectionYs(), "a changed resident and a regenerable cube");
        assertEquals(List.of(changed), scan.dirtyResidents());
        // The stamp is taken after the scan; the encoder later refuses the entry if a newer stamp
        // exists for this column.
        long snapshot = stampSnapshot();
        List<CompletableFuture<Void>> saves = scheduleCubeSaves(repository, scan);
        CompletableFuture<Void> barrier = cubeSaveBarrier(saves, pos, reminder);
        // The encoder runs on the calling thread once the barrier completes; join waits for the
        // whole chain.
        CompoundTag entry = encodeAfterSaveBarrier(barrier, () -> {
            assertFalse(changed.isDirty(), "the cube is durable before the entry is encoded");
            requireCubeSavesComplete(saves, pos, reminder);
            verifyCovered(pos, scan.sectionYs(), coverageAuthorityFor(level), reminder);
            requireNewestSnapshot(level, pos, snapshot);
            // Both covered sections, 4 and 5, are replaced with stubs in the copied data before it
            // is written.
            assertEquals(2, replaceCoveredSections(level.palettedContainerFactory(),
                    data.sectionData(), scan.sectionYs()));
            CompoundTag tag = data.write();
            writeStubMarker(tag);
            return tag;
        }, Runnable::run).join();

        assertTrue(repository.isPersistedOnDisk(CubePos.of(0, 4, 0)));
        assertTrue(readStubMarker(entry));
        CompoundTag sections = (CompoundTag) entry.get("sections");
        // A stub section keeps no block data in the entry.
        assertNull(((CompoundTag) sections.get("4")).get("data"), "no block payload for a stub");
        assertFalse(column.tryMarkSaved(), "nothing was refused");
    }

    @Test
    void cleanAndRegenerableResidentsNeedNoFlush() {
        CubePos pos = CubePos.of(7, 2, 0);
        ResidentCube generated = repository.want(pos).join();
        LevelChunk column = columnWithBlockAt(7, 2, 0);
        // The only covered section is row 2, held by a freshly generated cube.
        StubScan scan = scanColumn(column,
                coverageAuthorityFor(repository));
        assertArrayEquals(new int[] {2}, scan.sectionYs());
        assertFalse(scan.hasFlushWork(), "a generated cube can be generated again");

        generated.setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
        repository.save(generated).join();
        // After a change and a save the cube is clean, so the scan still finds nothing to flush.
        assertFalse(scanColumn(column, coverageAuthorityFor(repository))
                .hasFlushWork(), "a saved cube is clean");
    }

    @Test
    void aFailedCubeSaveFailsTheBarrierRunsTheReminderAndNeverEncodes() {
        AtomicInteger reminders = new AtomicInteger();
        AtomicInteger encodes = new AtomicInteger();
        ChunkPos pos = new ChunkPos(3, 3);
        // One failed save among completed ones is enough to fail the barrier.
        CompletableFuture<Void> barrier = cubeSaveBarrier(List.of(
                CompletableFuture.failedFuture(new IOException("disk full")), CompletableFuture.completedFuture(null)),
                pos, reminders::incrementAndGet);
        CompletableFuture<Integer> entry = encodeAfterSaveBarrier(barrier,
                encodes::incrementAndGet, Runnable::run);

        // The failure reaches the entry future, the encoder never runs and the reminder runs once.
        assertThrows(CompletionException.class, entry::join);
        assertEquals(0, encodes.get());
        assertEquals(1, reminders.get());
        // A save that has not finished is refused as well, running the reminder a second time.
        assertThrows(IllegalStateException.class, () -> requireCubeSavesComplete(
                List.of(new CompletableFuture<>()), pos, reminders::incrementAndGet), "a pending save is no flush");
        assertEquals(2, reminders.get());
    }

    @Test
    void anOlderSnapshotIsRefused() {
        // Any object serves as the level key here.
        Object level = new Object();
        ChunkPos pos = new ChunkPos(9, -9);
        long older = stampSnapshot();
        long newer = stampSnapshot();
        // Once the later stamp is accepted for this level and column, the earlier one is refused.
        requireNewestSnapshot(level, pos, newer);
        assertThrows(StaleColumnSnapshotException.class,
                () -> requireNewestSnapshot(level, pos, older));
    }

    @Test
    void aSlotNoCubeResolvesIsRefused() {
        AtomicInteger reminders = new AtomicInteger();
        // An authority that resolves no resident and no stored cube, used beside a null authority.
        CoverageAuthority nothing = new CoverageAuthority() {
            @Override
            public ResidentCube resident(CubePos pos) {
                return null;
            }

            @Override
            public boolean isPersistedOnDisk(CubePos pos) {
                return false;
            }
        };
        // Both refuse the covered slot, and each refusal runs the reminder once.
        for (CoverageAuthority authority : new CoverageAuthority[] {nothing, null}) {
            assertThrows(IllegalStateException.class, () -> verifyCovered(new ChunkPos(1, 2),
                    new int[] {6}, authority, reminders::incrementAndGet));
        }
        assertEquals(2, reminders.get());
    }

    @Test
    void commandsAfterAFailedBarrierStillRun() {
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        AtomicInteger ran = new AtomicInteger();
        // Commands are held until the barrier completes and then run even though it fails.
        Executor executor = executeAfterSaveBarrier(barrier, Runnable::run);
        executor.execute(ran::incrementAndGet);
        executor.execute(ran::incrementAndGet);
        assertEquals(0, ran.get());
        barrier.completeExceptionally(new IOException("cube save failed"));
        assertEquals(2, ran.get());
    }
}
