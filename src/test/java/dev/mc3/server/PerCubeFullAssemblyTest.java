/*
 * Generates full cubes of the shipped cubic preset through PerCubeFullAssembly and checks their
 * contents. A surface cube carries a chest and leaves ticks, and a tower reaches the cube it
 * crosses but not the one above. Batch decoration of a group matches the halo result for the same
 * cube. A gap cube is all air at full sky light. The terrain cache and decoration stash share work
 * per key and retry after a failure. The decoded generator, structure manager and registries are
 * shared, and inputs builds each test's assembly inputs from them.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.Mc3Worldgen;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;
import dev.mc3.worldgen.structure.StructureWorld;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Full cubes of the shipped preset: terrain, group decoration narrowed to the row, block entities and ticks. */
class PerCubeFullAssemblyTest {
    /**
     * Game time the inputs report; the leaves ticks are expected one tick after it.
     */
    private static final long GAME_TIME = 1000L;
    private static LayeredChunkGenerator generator;
    private static StructureManager structures;
    private static RegistryAccess registries;

    @BeforeAll
    static void decodeTheShippedPreset() throws Exception {
        Mc3Worldgen.init();
        LevelStem overworld;
        try (var in = new InputStreamReader(PerCubeFullAssemblyTest.class.getClassLoader()
                .getResourceAsStream("data/mc3/worldgen/world_preset/cubic.json"), StandardCharsets.UTF_8)) {
            // A decode error fails the setup through getOrThrow, as does a preset without an
            // overworld.
            overworld = WorldPreset.CODEC.parse(JsonParser.parseReader(in)).getOrThrow().overworld().orElseThrow();
        }
        generator = (LayeredChunkGenerator) overworld.generator();
        registries = new RegistryAccess.ImmutableRegistryAccess(List.of());
        Level level = new Level(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft",
                "dimension")), Identifier.fromNamespaceAndPath("minecraft", "overworld")), overworld.type(), registries);
        structures = new StructureManager(level, new WorldOptions(5L, false, false), null);
    }

    private static PerCubeFullAssembly.Inputs inputs(DecorationStrategy strategy, PristineTerrainCache cache) {
        // Default structure factory: ignores the column and row range and returns the one shared
        // manager.
        return inputs(strategy, cache, (column, lo, hi) -> structures);
    }

    private static PerCubeFullAssembly.Inputs inputs(DecorationStrategy strategy, PristineTerrainCache cache,
            CubeDecorationKernel.StructureManagerFactory managers) {
        // Each call gets a new decoration stash, so no decoration pass is shared between two
        // inputs; game time comes from GAME_TIME, strategy and cache from the caller.
        return new PerCubeFullAssembly.Inputs(null, generator, new RandomState(5L), structures, 0L, 5L,
                PalettedContainerFactory.create(registries), registries, managers,
                position -> Optional.empty(), true, () -> GAME_TIME, cache,
                new PerCubeFullAssembly.DecorationGroupStash(), strategy, new SkyCoverProfiles(64));
    }

    /** The surface cube of column (x, z) holding a chest, found by generating the rows around the surface. */
    private static LayeredChunkGenerator.GeneratedFullCube chestCube(PerCubeFullAssembly.Inputs inputs, int x, int z, boolean urgent) {
        // Surface row of the column, taken at its centre block (column (0, 0) gives block 8, 8)
        // and shifted right by 4 from block height to cube row.
        int surfaceRow = generator.layerNoiseTop(0, x * 16 + 8, z * 16 + 8,
                Heightmap.Types.OCEAN_FLOOR, new RandomState(5L)) >> 4;
        // Tries the rows below, at and above the surface and returns the first with a block
        // entity; if none of the three has one the test fails.
        for (int row = surfaceRow - 1; row <= surfaceRow + 1; row++) {
            LayeredChunkGenerator.GeneratedFullCube cube = PerCubeFullAssembly.generate(inputs, CubePos.of(x, row, z), urgent);
            if (!cube.blockEntities().isEmpty()) return cube;
        }
        throw new AssertionError("no chest around the surface of " + x + ", " + z);
    }

    private static BlockState at(LevelChunkSection section, short local) {
        // Local index layout: bits 0-3 are x, 4-7 are z and 8-11 are y; e.g. 0x123 reads as x 3, y
        // 1, z 2.
        return section.getBlockState(local & 15, local >> 8 & 15, local >> 4 & 15);
    }

    @Test
    void aFullCubeOfThePresetIsDecoratedWithItsBlockEntitiesAndTicks() {
        Executor prefetch = WorldgenExecutors.priorityFixedExecutor("mc3-prefetch-test-", 1, 2);
        PerCubeFullAssembly.Inputs inputs = inputs(DecorationStrategy.HALO, new PristineTerrainCache(4096, prefetch));
        LayeredChunkGenerator.GeneratedFullCube cube = chestCube(inputs, 0, 0, true);

        assertEquals(ChunkStatus.FULL, cube.status());
        // The surface cube lies in layer 0, unlike the gap cube tested below, whose index is -1.
        assertEquals(0, cube.layerIndex());
        StoredBlockEntity chest = cube.blockEntities().getFirst();
        assertEquals(Identifier.fromNamespaceAndPath("minecraft", "chest"), chest.type());
        assertSame(Blocks.CHEST.defaultBlockState(), at(cube.section(), chest.localPosition()));
        // The pristine section is the terrain before decoration; air at the chest's spot there
        // shows decoration placed the chest.
        LevelChunkSection pristine = PerCubeFullAssembly.pristineSectionForReplay(inputs, cube.position());
        assertTrue(at(pristine, chest.localPosition()).isAir(), "the chest is decoration");
        // Every tick is a leaves update one tick after the cube's game time, at leaves marked for post-processing.
        for (StoredTick tick : cube.blockTicks()) {
            assertEquals(BuiltInRegistries.BLOCK.getKey(Blocks.OAK_LEAVES), tick.type());
            assertEquals(GAME_TIME + 1, tick.triggerGameTime());
            assertEquals(TickPriority.NORMAL, tick.priority());
            assertSame(Blocks.OAK_LEAVES.defaultBlockState(), at(cube.section(), tick.localPosition()));
            assertTrue(cube.postProcessing().contains(tick.localPosition()));
        }
        // The counts match as well, so post-processing holds no more entries than there are ticks.
        assertEquals(cube.blockTicks().size(), cube.postProcessing().size());
        // 2048 bytes are 4096 blocks at four bits each, one light value per block of the cube.
        assertTrue(cube.skyLight() != null && cube.blockLight().length == 2048);
    }

    @Test
    void aCubeATowerCrossesHoldsItsWallsAndTheCubeAboveItsTopDoesNot() {
        // A 24x40x24 tower at Y 64..103 (rows 4..6) in every plains chunk; the one of column (0,0) has its corner at 0,64,0.
        CubicStructureStartProvider towers = StructureWorld.provider(StructureWorld.PLAINS);
        Level level = new Level(StructureWorld.DIMENSION, StructureWorld.OVERWORLD.type(), StructureWorld.REGISTRIES);
        // Each column gets its own CubeStructureManager over that column and row range, fed by the
        // plains tower provider.
        PerCubeFullAssembly.Inputs inputs = inputs(DecorationStrategy.HALO, new PristineTerrainCache(4096),
                (column, lo, hi) -> new CubeStructureManager(level, new WorldOptions(7L, true, false), null, towers, column, lo, hi));

        // Row 6 covers Y 96..111 and holds the tower's upper part; row 7 starts at Y 112, above
        // the tower's top at 103.
        LevelChunkSection crossed = PerCubeFullAssembly.generate(inputs, CubePos.of(0, 6, 0), true).section();
        LevelChunkSection above = PerCubeFullAssembly.generate(inputs, CubePos.of(0, 7, 0), true).section();

        // Y 100 is local y 100 & 15 = 4 in row 6, at the tower corner x 0, z 0.
        assertSame(Blocks.STONE_BRICKS.defaultBlockState(), crossed.getBlockState(0, 100 & 15, 0));
        // Walks all 4096 blocks: x from the low four bits, z from the next four, y from the top
        // four.
        for (int i = 0; i < 4096; i++) {
            assertTrue(above.getBlockState(i & 15, i >> 8, i >> 4 & 15) != Blocks.STONE_BRICKS.defaultBlockState());
        }
    }

    @Test
    void aGroupIsDecoratedOnceAndNarrowedToEachRowAsTheHaloGivesIt() {
        PerCubeFullAssembly.Inputs halo = inputs(DecorationStrategy.HALO, new PristineTerrainCache(8192));
        // Reference cube from the halo path, generated as non-urgent.
        LayeredChunkGenerator.GeneratedFullCube single = chestCube(halo, 0, 0, false);
        PerCubeFullAssembly.Inputs batch = inputs(DecorationStrategy.BATCH_GROUP, new PristineTerrainCache(8192));

        // Group generation only works with BATCH_GROUP inputs; with halo inputs it throws, as the
        // end of this test shows.
        Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> group = PerCubeFullAssembly.generateGroup(batch, single.position());

        int base = LayeredChunkGenerator.terrainBatchMinCubeY(single.position().y());
        assertEquals(36, group.size());
        // Group order starts at the group's lowest row, terrainBatchMinCubeY of the row, in column
        // (0, 0).
        assertEquals(CubePos.of(0, base, 0), group.keySet().iterator().next(), "rows up, then the tile x-major");
        LayeredChunkGenerator.GeneratedFullCube member = group.get(single.position());
        // The group member for the same position must match the halo cube in block entities, tick
        // positions, post-processing marks and every block state.
        assertEquals(single.blockEntities(), member.blockEntities());
        assertEquals(single.blockTicks().stream().map(StoredTick::localPosition).toList(),
                member.blockTicks().stream().map(StoredTick::localPosition).toList());
        assertEquals(single.postProcessing(), member.postProcessing());
        for (int i = 0; i < 4096; i++) {
            // Block states are shared instances, so identity is enough to compare them.
            assertSame(single.section().getBlockState(i & 15, i >> 8, i >> 4 & 15), member.section().getBlockState(i & 15, i >> 8, i >> 4 & 15));
        }
        // Each member keeps only what lies in its own cube.
        group.values().forEach(cube -> cube.blockEntities().forEach(stored ->
                assertSame(Blocks.CHEST.defaultBlockState(), at(cube.section(), stored.localPosition()))));
        assertThrows(IllegalStateException.class, () -> PerCubeFullAssembly.generateGroup(halo, single.position()));
    }

    @Test
    void aGapCubeIsFullAirInTheOpenSky() {
        // The cache has no prefetch executor, so prewarm below queues nothing.
        PerCubeFullAssembly.Inputs inputs = inputs(DecorationStrategy.HALO, new PristineTerrainCache(4096, null));
        LayeredChunkGenerator.GeneratedFullCube gap = PerCubeFullAssembly.generate(inputs, CubePos.of(0, 40, 0), true);

        assertEquals(-1, gap.layerIndex());
        assertEquals(ChunkStatus.FULL, gap.status());
        assertTrue(gap.section().hasOnlyAir() && gap.blockEntities().isEmpty() && gap.blockTicks().isEmpty());
        // A byte of -1 is 0xFF, both four-bit values at 15: full sky light everywhere.
        for (byte b : gap.skyLight()) assertEquals((byte) -1, b);
        assertEquals(0, PerCubeFullAssembly.prewarm(inputs, CubePos.of(0, 4, 0)), "no prefetch executor, nothing queued");
    }

    @Test
    void theTerrainCacheSharesOneBatchPerKeyAndDropsFailedRows() {
        PristineTerrainCache cache = new PristineTerrainCache(64);
        long[] keys = {1L, 2L, 3L, 4L};
        LevelChunkSection[] rows = new LevelChunkSection[4];
        AtomicInteger starts = new AtomicInteger();
        // Counts how often a batch is started and keeps the four sections it returns, so the test
        // can check identity per key.
        Supplier<CompletableFuture<List<LevelChunkSection>>> starter = () -> {
            starts.incrementAndGet();
            return CompletableFuture.completedFuture(List.of(rows[0] = new LevelChunkSection(PalettedContainerFactory.create(registries)),
                    rows[1] = rows[0].copy(), rows[2] = rows[0].copy(), rows[3] = rows[0].copy()));
        };
        // Repeated and different keys of one batch are served from one start: key 3 twice gives
        // the same section, key 2 gives rows[1], its index in keys.
        assertSame(cache.sectionBatch(3L, keys, starter), cache.sectionBatch(3L, keys, starter));
        assertSame(rows[1], cache.sectionBatch(2L, keys, starter));
        assertEquals(1, starts.get());

        long[] failing = {5L, 6L};
        Supplier<CompletableFuture<List<LevelChunkSection>>> broken = () -> CompletableFuture.failedFuture(new IllegalStateException("no terrain"));
        // A failed batch surfaces as a CompletionException and leaves none of its keys cached, so
        // a later call starts the batch again and key 5 gets rows[0].
        assertThrows(CompletionException.class, () -> cache.sectionBatch(6L, failing, broken));
        assertFalse(cache.containsSection(5L) || cache.containsSection(6L));
        assertSame(rows[0], cache.sectionBatch(5L, failing, () -> CompletableFuture.completedFuture(List.of(rows[0], rows[1]))));
    }

    @Test
    void theDecorationStashRetriesAFailedPass() {
        PerCubeFullAssembly.DecorationGroupStash stash = new PerCubeFullAssembly.DecorationGroupStash();
        PerCubeFullAssembly.DecorationGroupStash.GroupKey key = new PerCubeFullAssembly.DecorationGroupStash.GroupKey(new ChunkPos(1, 1), 4);
        AtomicInteger passes = new AtomicInteger();

        // A pass that throws passes the exception to the caller and is not kept.
        assertThrows(IllegalStateException.class, () -> stash.passes(key, () -> {
            passes.incrementAndGet();
            throw new IllegalStateException("pass failed");
        }));
        // The next call runs the pass again; once it finishes, its result is shared and later
        // suppliers are never run, so passes ends at 2.
        assertEquals(Map.of(), stash.passes(key, () -> {
            passes.incrementAndGet();
            return Map.of();
        }));
        assertEquals(Map.of(), stash.passes(key, () -> {
            throw new AssertionError("a finished pass is shared");
        }));
        assertEquals(2, passes.get());
    }
}
