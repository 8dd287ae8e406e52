/*
 * Runs LevelCubeRepository on test servers that PresetWorld loads over a temporary folder. Wanting
 * a cube generates it or reads it from the store, and releasing it leaves it resident but
 * unwanted. Saving persists it and clears its dirty flag, and unloading the level closes the
 * repository. The overworld and its surface cube are computed once. Each test loads its own level
 * and ends with stop, which fires the save and unload events. debugGateStage strings show which
 * stage a cube is in.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cube repository that Mc3Server opens for each cubic level of a stand-in server, over a world folder. */
class LevelCubeRepositoryTest {
    private static LevelStem overworld;
    private static CubePos surface;

    /**
     * A fresh folder for each test, so every server starts with an empty store.
     */
    @TempDir
    Path world;

    @BeforeAll
    static void startTheMod() throws Exception {
        overworld = PresetWorld.start();
        // Cube row of the top block at the centre of column (0, 0): the block height shifted right
        // by 4, e.g. a top at Y 70 gives row 4.
        surface = CubePos.of(0, ((LayeredChunkGenerator) overworld.generator()).layerNoiseTop(0, 8, 8,
                Heightmap.Types.OCEAN_FLOOR, new RandomState(5L)) >> 4, 0);
    }

    /** A server over {@code folder} whose overworld is loaded, as the host loads it. */
    private static ServerLevel load(Path folder, boolean cubic) {
        return PresetWorld.load(overworld, folder, cubic);
    }

    private static void stop(ServerLevel level) {
        // The save hook fires before the unload hook, as on a stopping server, so changed cubes
        // reach the store before unloading closes the repository.
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(level.getServer(), true, false);
        ServerWorldEvents.UNLOAD.invoker().onWorldUnload(level.getServer(), level);
    }

    @Test
    void aWantedCubeIsGeneratedAndBecomesResident() {
        ServerLevel level = load(world, true);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);

        ResidentCube cube = repository.want(surface).join();

        assertTrue(repository.isReferencedResident(surface));
        assertEquals("resident", repository.debugGateStage(surface));
        assertTrue(cube.isDirty(), "the store has no copy yet");
        assertFalse(cube.requiresDurability(), "but it can be generated again");
        assertNotNull(repository.farLodGeneration());
        // Releasing drops the reference but keeps the cube resident, now unwanted.
        repository.release(surface);
        assertFalse(repository.isReferencedResident(surface));
        assertEquals("resident-unwanted", repository.debugGateStage(surface));
        stop(level);
        assertNull(LevelCubeRepository.getIfPresentOrNull(level), "closed on unload");
    }

    @Test
    void aChangedCubeSavedOnStopIsLoadedBackFromTheStoreByTheNextServer() {
        ServerLevel level = load(world, true);
        ResidentCube cube = LevelCubeRepository.getIfPresentOrNull(level).want(surface).join();
        cube.setBlockState(3, 4, 5, Blocks.TORCH.defaultBlockState());
        // Snapshot of the changed cube, taken before stop, to compare with what the next server
        // reads.
        StoredCube changed = cube.storedCube();
        stop(level);

        ServerLevel again = load(world, true);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(again);
        // A second server over the same folder finds the cube stored before anything wants it.
        assertEquals("absent-stored", repository.debugGateStage(surface));
        ResidentCube loaded = repository.want(surface).join();

        StoredCube back = loaded.storedCube();
        assertArrayEquals(changed.sectionPayload(), back.sectionPayload(), "the torch is there: read, not generated");
        assertEquals(changed.blockEntities(), back.blockEntities());
        assertEquals(changed.blockTicks(), back.blockTicks());
        assertArrayEquals(changed.skyLight(), back.skyLight());
        assertArrayEquals(changed.blockLight(), back.blockLight());
        // A cube read back from the store is clean, but unlike a generated one it must be kept
        // durable.
        assertFalse(loaded.isDirty());
        assertTrue(loaded.requiresDurability());
        stop(again);
    }

    @Test
    void aResidentOfAnotherLevelIsNotSaved(@TempDir Path other) {
        ServerLevel level = load(world, true);
        ServerLevel elsewhere = load(other, true);
        ResidentCube cube = LevelCubeRepository.getIfPresentOrNull(level).want(surface).join();

        // Save only accepts cubes of the repository's own level; a cube wanted from another level
        // is rejected.
        assertThrows(IllegalArgumentException.class, () -> LevelCubeRepository.getIfPresentOrNull(elsewhere).save(cube));
        stop(level);
        stop(elsewhere);
    }

    @Test
    void aCubeIsLoadingThenGeneratingUntilItIsResident() {
        ServerLevel level = load(world, true);
        Queue<Runnable> work = new ArrayDeque<>();
        // A separate repository whose executor only queues tasks, so each stage runs only when the
        // test runs the next task; the try closes it before the level stops.
        try (LevelCubeRepository repository = new LevelCubeRepository(level, work::add)) {
            CompletableFuture<ResidentCube> wanted = repository.want(surface);
            assertEquals("loading", repository.debugGateStage(surface));
            // Each queued task moves the cube one stage: loading, then generating, then resident,
            // which completes the future.
            work.remove().run();
            assertEquals("generating", repository.debugGateStage(surface));
            assertTrue(repository.getIfLoaded(surface).isEmpty());
            work.remove().run();
            assertEquals("resident", repository.debugGateStage(surface));
            assertTrue(wanted.isDone());
        }
        stop(level);
    }

    @Test
    void onlyAChangedCubeLosesItsRegenerationAndOnlyASavedOneIsPersisted() {
        ServerLevel level = load(world, true);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository.want(surface).join();
        assertTrue(repository.isRegenerableWithoutStoreCopy(surface));
        assertFalse(repository.isPersistedOnDisk(surface));

        cube.setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
        // A change makes the cube need durability, yet its column has no stored cubes until it is
        // saved.
        assertFalse(repository.isRegenerableWithoutStoreCopy(surface));
        assertTrue(cube.requiresDurability());
        assertTrue(repository.columnHoldsNoStoredCubes(surface.x(), surface.z()));

        // Saving persists the cube and clears its dirty flag; only its own column then holds
        // stored cubes, and the next column in x still holds none.
        repository.save(cube).join();
        assertTrue(repository.isPersistedOnDisk(surface));
        assertFalse(cube.isDirty());
        assertFalse(repository.columnHoldsNoStoredCubes(surface.x(), surface.z()));
        assertTrue(repository.columnHoldsNoStoredCubes(surface.x() + 1, surface.z()));
        stop(level);
    }

    @Test
    void aLevelThatIsNotCubicHasNoRepository() {
        // Without a generator the level is not cubic and gets no repository.
        ServerLevel level = load(world, false);
        assertNull(LevelCubeRepository.getIfPresentOrNull(level));
        stop(level);
    }
}
