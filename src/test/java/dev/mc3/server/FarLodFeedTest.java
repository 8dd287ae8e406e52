/*
 * Before each test, collects garbage, loads a preset level, places a player with an in-memory
 * connection, registers a no-op Voxy receiver, sets the far LOD radius to 3 and joins the tracker;
 * teardown undoes each step. One test runs the feed to completion and reads its overlay and
 * connection counts. The rest drive FarLodColumns, FarLodPlanner, FarLodFeed and FarLodWonders
 * directly: column generation, ring order, the byte budget, how the radius is chosen, band bounds
 * and extra wonder cubes.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.FarLodPlanner.CubeRange;
import dev.mc3.worldgen.LayeredChunkGenerator.GeneratedFullCube;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.loader.MemoryConnection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.LevelStem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The far LOD feed of a Voxy client on the stand-in server (view one cube around, ring radius 3) and its rules. */
class FarLodFeedTest {
    private static LevelStem overworld;
    @TempDir
    Path world;
    private ServerLevel level;
    private ServerPlayer player;
    private boolean voxyReceiver;

    @BeforeAll
    static void startTheMod() throws Exception {
        overworld = PresetWorld.start();
    }

    @BeforeEach
    void join() {
        // Far LOD work pauses while the old generation looks full, as it can with earlier tests' garbage.
        System.gc();
        level = PresetWorld.load(overworld, world, true);
        player = PresetWorld.placePlayer(level);
        MemoryConnection.open(player);
        // The result is kept so teardown unregisters only a receiver this test added.
        voxyReceiver = ClientPlayNetworking.registerGlobalReceiver(VoxyIngestPayload.TYPE, (payload, context) -> { });
        // The config object is shared, so the radius is set before join and put back to 0 in
        // leave.
        Mc3Config.get().farLodRadius = 3;
        CubeTracker.join(player);
    }

    @AfterEach
    void leave() {
        Mc3Config.get().farLodRadius = 0;
        if (voxyReceiver) {
            ClientPlayNetworking.unregisterGlobalReceiver(VoxyIngestPayload.TYPE.id());
        }
        CubeTracker.leave(player);
        MemoryConnection.of(player).close();
        ServerWorldEvents.UNLOAD.invoker().onWorldUnload(level.getServer(), level);
    }

    private List<String> overlay() {
        return Mc3DebugStatus.overlayLines(level, player.getUUID());
    }

    /** The Ys of a column's cubes, each checked to be in it and not all air. */
    private static List<Integer> cubeYs(List<GeneratedFullCube> cubes, int x, int z) {
        return cubes.stream().peek(cube -> assertTrue(cube.position().x() == x && cube.position().z() == z
                && !cube.section().hasOnlyAir(), cube.position().toString())).map(cube -> cube.position().y()).sorted().toList();
    }

    @Test
    void aVoxyClientIsSentItsRingAndTheOverlayShowsTheFeed() {
        for (long end = System.nanoTime() + 120_000_000_000L; !overlay().get(2).endsWith("complete"); ) {
            assertTrue(System.nanoTime() < end, overlay().toString());
            level.getServer().tickServer(() -> true);
            CubeTracker.tick(level.getServer());
        }
        assertTrue(overlay().get(2).startsWith("[MC3] far LOD r3: 29/29 cols"), overlay().get(2));
        String sent = overlay().get(3).replaceAll(".* sent (\\d+) .*", "$1");
        assertNotEquals("0", sent);
        assertTrue(MemoryConnection.of(player).summary().toString().contains("S2C mc3:voxy_ingest: " + sent + " payloads"));
        // Changing level turns the feed off.
        CubeTracker.changeLevel(player);
        assertEquals("[MC3] far LOD: off", overlay().get(2));
    }

    @Test
    void columnsGiveTheCubesOfOneColumnThatHoldBlocks() throws Exception {
        FarLodColumns columns = FarLodColumns.of(level);
        // A query over a whole column; a second query over only its lowest cube Y must return just
        // that cube.
        List<Integer> ys = cubeYs(columns.cubes(2, -3, () -> false).get(), 2, -3);
        int y = ys.getFirst();
        assertEquals(List.of(y), cubeYs(columns.cubes(2, -3, y, y, () -> false).get(), 2, -3));
        assertEquals(0, columns.pendingColumns());
        assertEquals(1024, columns.islandFloorY());
    }

    @Test
    void theRingGoesOutwardWithColumnsAheadOfTheLookFirst() {
        // The ring around column (10, -3) with radius 3 starts at that column. (10, -1), two
        // columns toward +Z, comes before (10, -4), one column toward -Z, and (10, -6), three
        // columns out, is last.
        List<Long> ring = Arrays.stream(FarLodPlanner.orderedColumns(10, -3, 3, 0, 2, 0.4)).boxed().toList();
        assertEquals(29, ring.size());
        assertEquals(FarLodPlanner.pack(10, -3), ring.getFirst());
        assertTrue(ring.indexOf(FarLodPlanner.pack(10, -1)) < ring.indexOf(FarLodPlanner.pack(10, -4)));
        assertEquals(FarLodPlanner.pack(10, -6), ring.getLast());
    }

    @Test
    void sendsSpendTheByteBucketAndNearWorkHoldsOffNewColumns() throws Exception {
        CubeTrackingView view = new CubeTrackingView(CubePos.of(0, 5, 0), 1, 1);
        FarLodFeed feed = new FarLodFeed();
        FarLodScheduler ring = feed.installScheduler(3);
        ring.retarget(0, 0, 1, 0, level.getGameTime());
        ring.installPlan(FarLodPlanner.orderedColumns(0, 0, 3, 1, 0, 0.4), ring.epoch());
        try (ExecutorService pool = Executors.newSingleThreadExecutor()) {
            // Each started column yields a single 400,000-byte payload at cube Y 30. Closing the
            // pool at the end of the try waits for those tasks, so the payloads are ready before
            // the ticks below.
            feed.startColumns(ring, new FarLodGeneration(pool, request -> List.of(new VoxyIngestPayload(CubePos.of(
                    FarLodPlanner.unpackX(request.column()), 30, FarLodPlanner.unpackZ(request.column())),
                    new byte[400_000], CompactLightLayer.absent(), CompactLightLayer.absent())), 1), view, 4);
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        int[] sent = new int[7];
        for (int tick = 0; tick < sent.length; tick++) {
            // The bucket starts at 1,064,960 bytes, and two sends leave 264,960. Five refills of
            // 32,768 bring it to 428,800 at tick 5, enough for the third payload.
            sent[tick] = feed.tick(level, player, repository, view, 64, true, false);
            assertEquals(0, ring.inFlightCount());
            level.tick(() -> true);
        }
        // 1,064,960 bytes at first, then 32,768 a tick: two 400 kB cubes, one more five ticks later.
        assertArrayEquals(new int[] {2, 0, 0, 0, 0, 1, 0}, sent);
        // Four columns started, shown as 4 of the 29.
        assertTrue(feed.status().endsWith("4/29 cols (0/s, 0.0 ms each), 0 in flight, yielding to near"), feed.status());
        assertEquals(1, feed.tick(level, player, repository, view, 64, true, true), "a memory connection skips the bucket");
    }

    @Test
    void theRadiusIsTheConfigsThenVoxyWorldGensThenTheDefault() {
        // A numeric generationRadius is read as 40. The config value wins when it is non-zero, a
        // zero config falls back to the file, and a string value gives the default of 128.
        OptionalInt file = FarLodPlanner.parseWorldGenV2Radius("{\"generationRadius\": 40}");
        assertEquals(12, FarLodPlanner.effectiveRadius(12, file));
        assertEquals(40, FarLodPlanner.effectiveRadius(0, file));
        assertEquals(128, FarLodPlanner.effectiveRadius(0, FarLodPlanner.parseWorldGenV2Radius("{\"generationRadius\": \"40\"}")));
    }

    @Test
    void bandsCoverSurfaceSkyAndBelowLayersAndWonderBandsAreAdded() throws Exception {
        assertEquals(new CubeRange(1, 5), FarLodPlanner.surfaceBand(70, 60, 40, -64, 2, 1, -4, 87));
        // Cubes 4..19 inclusive are 16 cubes, the cap.
        assertEquals(new CubeRange(4, 19), FarLodPlanner.surfaceBand(300, -50, -50, -64, 2, 1, -4, 87), "16 cubes at most");
        assertEquals(new CubeRange(67, 68), FarLodPlanner.skyBand(1100, 1024, 1407, 40, -4, 87));
        assertEquals(new CubeRange(-13, -12), FarLodPlanner.ceilingBand(-200, -512, -129, 2, -40, 87));

        FarLodColumns columns = FarLodColumns.of(level);
        // Without a provider, column (0, 0) has no cube at Y 15.
        assertFalse(cubeYs(columns.cubes(0, 0, () -> false).get(), 0, 0).contains(15));
        FarLodWonders tower = new FarLodWonders() {
            @Override
            public int[][] extraCubes(ServerLevel at, int x, int z) {
                // Asks for cubes 15 and 16 in every column, and paint puts one stone block in
                // each, so cubeYs, which rejects all-air cubes, accepts them.
                return new int[][] {{15, 16}};
            }

            @Override
            public boolean paint(ServerLevel at, int x, int y, int z, LevelChunkSection section) {
                section.setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
                return true;
            }
        };
        FarLodWonders.register(tower);
        try {
            assertTrue(cubeYs(columns.cubes(0, 0, () -> false).get(), 0, 0).containsAll(List.of(15, 16)));
        } finally {
            // PROVIDERS is shared and static, so the provider is removed in finally and later
            // tests do not see it.
            FarLodWonders.PROVIDERS.remove(tower);
        }
    }
}
