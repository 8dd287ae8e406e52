/*
 * Exercises the Distant Horizons integration against one server level built from the cubic world
 * preset's overworld stem, seeded with 5. The static setup creates that server and level once and
 * opens the cube repository for it, so every test reads the same cubes, while each test instance
 * gets its own DH world. The tests cover a ticked LOD generator answering from cubes, and client
 * slabs that load, cool and unload as a simulated camera moves. They also cover the plain helpers
 * for version gating, slab selection, save folders, column runs, relighting, render reduction and
 * shutdown slicing.
 */
package dev.mc3.compat.dh;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.Mc3ClientCubes;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.FarLodColumns;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.Mc3Worldgen;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Distant Horizons compatibility on the stand-in DH, over the preset's overworld. */
class DhCompatTest {
	/**
	 * Static so that the level built once in load() is shared by all tests, since JUnit runs a
	 * static BeforeAll once per class.
	 */
	static IntegratedServer server;
	static ServerLevel level;
	/**
	 * A fresh DH world for each test, because JUnit makes a new instance per test method by
	 * default, so levels loaded into it stay with that test.
	 */
	final DhClientServerWorld world = new DhClientServerWorld();
	/**
	 * The client singleton keeps whatever level, player and server a test sets on it, which is why
	 * the slab test clears them in its finally block.
	 */
	final Minecraft mc = Minecraft.getInstance();

	@BeforeAll
	static void load() throws Exception {
		Mc3Worldgen.init();
		// getOrThrow and orElseThrow make setup fail outright if the preset does not parse or has
		// no overworld; the stem supplies the dimension type and generator used below.
		var stem = WorldPreset.CODEC.parse(JsonParser.parseReader(new InputStreamReader(DhCompatTest.class
				.getResourceAsStream("/data/mc3/worldgen/world_preset/cubic.json"), StandardCharsets.UTF_8)))
				.getOrThrow().overworld().orElseThrow();
		// Only a structure registry is provided; seed 5 here matches the RandomState and structure
		// state below.
		server = new IntegratedServer(new RegistryAccess.ImmutableRegistryAccess(List.of(new MappedRegistry<>(
				Registries.STRUCTURE))), new WorldGenSettings(new WorldOptions(5L, false, false)),
				new StructureTemplateManager());
		var random = new RandomState(5L);
		level = new ServerLevel(server, ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath(
				"minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "overworld")), stem.type(), 5L,
				stem.generator(), random, new ChunkGeneratorStructureState(random, 5L, List.of()));
		// Opened once the level exists; the generator and FarLodColumns in the tests read cubes
		// through it.
		LevelCubeRepository.open(level);
	}

	/** One chunk; keeps its first column. */
	static final class Chunk implements IDhApiFullDataSource {
		/**
		 * Null until a column at (0, 0) arrives.
		 */
		List<DhApiTerrainDataPoint> first;

		public int getWidthInDataColumns() {
			return 16;
		}

		public void setApiDataPointColumn(int x, int z, List<DhApiTerrainDataPoint> column) {
			// For non-negative indices only (0, 0) gives x + z == 0, so every other column leaves
			// the stored one unchanged.
			first = x + z == 0 ? column : first;
		}
	}

	@Test
	void aTickedGeneratorIsRegisteredAndAnswersFromTheCubes() throws Exception {
		DhLodBridge.install();
		ServerLevelWrapper wrapper = ServerLevelWrapper.getWrapper(level);
		world.getOrLoadLevel(wrapper);
		// The cast expects that loading the level after install registered a DhLodGenerator for
		// exactly this wrapper.
		DhLodGenerator generator = (DhLodGenerator) DhApi.worldGenOverrides.get(wrapper);
		Chunk out = new Chunk();
		// The request is only queued here; the server tick below moves it, after which
		// queuedSections is 0 and the future can be joined.
		var answer = generator.generateLod(0, 0, out, data -> {});
		// Far LOD work pauses while the old generation looks full, as it can with earlier tests' garbage.
		System.gc();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
		assertEquals(0, generator.queuedSections(), "bridge tick");
		answer.join();
		assertEquals(1, generator.completedSections());

		// Points arrive top first: the walk starts at 4080 and each point's top must equal the
		// previous bottom, so the column covers 4080 down to 0 with no gap.
		int top = 4080;
		int solid = 0;
		for (var point : out.first) {
			assertEquals(top, point.topYBlockPos, "top first, no gap");
			top = point.bottomYBlockPos;
			// Keeps the highest top among non-air points, shifted by bandMinY from band-relative
			// to world Y so it can be compared with the cube scan.
			solid = point.blockState.isAir() ? solid : Math.max(solid, point.topYBlockPos + generator.bandMinY());
		}
		assertEquals(0, top);
		int highest = 0;
		for (var cube : FarLodColumns.of(level).cubes(0, 0, () -> false).get()) {
			for (int y = 0; y < 16; y++) {
				// Exclusive top of each non-air cell in column (0, 0): a block at local y 3 of
				// cube y 2 gives 2 * 16 + 3 + 1 = 36.
				highest = cube.section().getBlockState(0, y, 0).isAir() ? highest : Math.max(highest, cube.position().y() * 16 + y + 1);
			}
		}
		assertEquals(highest, solid);

		// Once the level is unloaded, new work is refused: the future completes exceptionally and
		// counts as rejected instead of queued.
		world.unloadLevel(wrapper);
		assertTrue(generator.generateLod(0, 0, out, data -> {}).isCompletedExceptionally());
		assertEquals(1, generator.rejectedSections());
	}

	/** A client level made cubic by its first cube. */
	private void enterLevel() {
		// A fresh client level mirroring the server level's dimension, type and registries;
		// calling this again replaces the level the slabs were bound to.
		mc.level = new ClientLevel(level.dimension(), level.dimensionType(), level.registryAccess());
		mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Tester"));
		// Delivers an all-air cube at (0, 0, 0) with both light layers absent through the client
		// receiver, which needs Mc3ClientCubes to be initialised.
		ClientPlayNetworking.receive(new CubeWithLightV2Payload(CubePos.of(0, 0, 0), StoredCube.encodeSection(
				new LevelChunkSection(mc.level.palettedContainerFactory())), List.of(), CompactLightLayer.absent(),
				CompactLightLayer.absent()));
	}

	private void tickUntil(double cameraY, BooleanSupplier done) throws InterruptedException {
		mc.gameRenderer.mainCamera().position = new Vec3(0, cameraY, 0);
		// At most 500 ticks 10 ms apart, about five seconds, checking the condition before each
		// tick; the final assert fails the test if it never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	void aSlabLoadsActivatesCoolsAndUnloadsAsTheCameraMoves() throws Exception {
		// Registers the client cube receivers only when none exists yet for the V2 payload, since
		// another test in the same JVM may already have done it.
		if (!ClientPlayNetworking.getGlobalReceivers().contains(CubeWithLightV2Payload.TYPE.id())) {
			Mc3ClientCubes.init();
		}
		// The base window starts at 1088: the layers are in slab -1.
		System.setProperty("mc3.dhWindowMinY", "1100");
		// A radius of 4 keeps the run small; the finally block puts back 128.
		Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.set(4);
		try {
			DhSlabClient.init();
			SharedApi.setDhWorld(world);
			mc.singleplayerServer = server;
			enterLevel();
			world.getOrLoadLevel(ServerLevelWrapper.getWrapper(level));
			world.getOrLoadLevel(ClientLevelWrapper.getWrapper(mc.level));

			tickUntil(80, () -> !DhSlabRegistry.active().isEmpty());
			DhSlabRegistry.ActiveSlab slab = DhSlabRegistry.active().getFirst();
			// The slab below the window start has minY 1088 - 4080 = -2992, one slab height under
			// it.
			assertEquals(1088 - 4080, slab.minY());
			tickUntil(4000, () -> DhSlabRegistry.active().isEmpty());
			// Moving the camera to 4000 deactivates the slab, yet its client level keeps its DH
			// level while cooling; moving back then reuses the same server wrapper.
			assertNotNull(slab.client().getDhLevel(), "cooling");
			tickUntil(80, () -> !DhSlabRegistry.active().isEmpty());
			assertSame(slab.server(), DhSlabRegistry.active().getFirst().server(), "no reload");

			// Turning rendering off drops the client DH level; turning it on again lets a slab
			// activate anew.
			Config.Client.quickEnableRendering.set(false);
			tickUntil(80, () -> slab.client().getDhLevel() == null);
			Config.Client.quickEnableRendering.set(true);
			tickUntil(80, () -> !DhSlabRegistry.active().isEmpty());
			DhSlabRegistry.ActiveSlab reloaded = DhSlabRegistry.active().getFirst();

			enterLevel();
			tickUntil(80, () -> reloaded.client().getDhLevel() == null);
		} finally {
			// Restores every global touched above so later tests see no client level, DH world,
			// server or window override.
			mc.level = null;
			Config.Client.quickEnableRendering.set(true);
			SharedApi.setDhWorld(null);
			mc.singleplayerServer = null;
			System.clearProperty("mc3.dhWindowMinY");
			Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.set(128);
		}
	}

	@Test
	void gateWindowSlabSelectionDistanceAndSaveFolders() {
		DhMixinPlugin plugin = new DhMixinPlugin();
		// The mixin applies for DH 3.3.3 but not 3.3.2; onLoad runs again after each addMod so the
		// plugin reads the current version.
		for (String version : List.of("3.3.2", "3.3.3")) {
			FabricLoader.getInstance().addMod("distanthorizons", version);
			plugin.onLoad("p");
			assertEquals(version.equals("3.3.3"), plugin.shouldApplyMixin("T", "M"));
		}
		// Clears the fake mod list so the remaining checks and later tests run with no DH
		// installed.
		FabricLoader.getInstance().clearMods();
		// Both expected window starts in this class, -70 to -80 here and 1100 to 1088 in the slab
		// test, are the nearest multiple of 16 at or below the input.
		assertEquals(-80, DistantHorizonsCompat.windowMinY(-70));

		int[][] content = {{-300, -200}, {300, 400}};
		// With content only in -300..-200 and 300..400 nothing is selected; passing slab -1 as
		// active keeps it, and content spanning -1000..1000 gives slabs -1 and 1 but not 0.
		assertEquals(List.of(), DhSlabMath.select(2000, -64, 512, content, Set.of()));
		assertEquals(List.of(-1), DhSlabMath.select(2000, -64, 512, content, Set.of(-1)), "active");
		assertEquals(List.of(-1, 1), DhSlabMath.select(100, -64, 5000, new int[][] {{-1000, 1000}}, Set.of()));

		Mc3SlabServerLevelWrapper slab = new Mc3SlabServerLevelWrapper(level, 1, 4016);
		DhSlabRegistry.publish(List.of(), -100);
		// With the published -100 and the wrapper built with 4016, the vertical gap is 4016 -
		// (-100) = 4116, combined with the horizontal 30 as a hypotenuse.
		assertEquals(Math.hypot(30, 4116), DhSlabRegistry.distance3d(30, slab));
		// Empties the published state so other tests start from a clear registry.
		DhSlabRegistry.clear();

		File saves = new File("dh");
		// A slab wrapper saves under its own subfolder named by slab index, while a plain level
		// wrapper gets back the very same folder object.
		assertEquals(new File(saves, "mc3-dh-slab1"), new DhSlabSaveStructure().overrideFilePath(saves, slab));
		assertSame(saves, new DhSlabSaveStructure().overrideFilePath(saves, ServerLevelWrapper.getWrapper(level)));
	}

	private static long segment(int minY, int maxY, int alpha) {
		// minY fills the low 12 bits, maxY starts at bit 12 and alpha at bit 56, so values up to
		// 4095 keep the first two apart; segment(60, 100, 255) is 60 | 100 << 12 | 255 << 56.
		return minY | (long) maxY << 12 | (long) alpha << 56;
	}

	@Test
	void columnRunsRelightReductionSideFacesAndShutdownSlices() throws Exception {
		var factory = level.palettedContainerFactory();
		// Stone at x 0, z 0, local y 0 to 3; as the slice at 32 it occupies Y 32 to 35.
		LevelChunkSection stone = new LevelChunkSection(factory);
		for (int y = 0; y < 4; y++) {
			stone.setBlockState(0, y, 0, Blocks.STONE.defaultBlockState());
		}
		DhColumnBuilder.CubeSlice a = new DhColumnBuilder.CubeSlice(32, stone, null, null);
		DhColumnBuilder.CubeSlice air = new DhColumnBuilder.CubeSlice(0, new LevelChunkSection(factory), null, null);
		// Runs come top first: air above 36 with sky 15, the top stone cell as its own run still
		// at 15, the rest of the stone at 0, and the air slice under it at 15.
		var runs = DhColumnBuilder.buildColumn(List.of(air, a), 0, 0, 0, true, null, Integer.MAX_VALUE);
		assertEquals(List.of("36-4080 15", "35-36 15", "32-35 0", "0-32 15"), runs.stream().map(run -> run.bottom()
				+ "-" + run.topExclusive() + " " + run.skyLight()).toList());
		// With no slice below the stone the column still reaches down to 0; a last argument of 0
		// instead leaves that bottom run as air.
		assertEquals(0, DhColumnBuilder.buildColumn(List.of(a), 0, 0, 0, true, null, Integer.MAX_VALUE).getLast().bottom());
		assertTrue(DhColumnBuilder.buildColumn(List.of(a), 0, 0, 0, true, null, 0).getLast().state().isAir());
		// The slice at 40 overlaps the one at 32, which spans 32 to 47, and the column collapses
		// to a single run.
		assertEquals(1, DhColumnBuilder.buildColumn(List.of(a, new DhColumnBuilder.CubeSlice(40, air.section(), null, null)),
				0, 0, 0, true, null, Integer.MAX_VALUE).size(), "overlap dropped");

		// Top to bottom: an id 0 point with sky 15, then two id 1 points at sky 0; the predicate
		// treats only id 0 as see-through.
		LongArrayList points = LongArrayList.of(FullDataPointUtil.encode(0, 10, 20, 0, 15),
				FullDataPointUtil.encode(1, 10, 10, 0, 0), FullDataPointUtil.encode(1, 10, 0, 0, 0));
		DhFullDataRelight.relightColumn(points, point -> FullDataPointUtil.getId(point) == 0);
		// Relighting carries the 15 onto the first id 1 point under the see-through one, while the
		// point below that stays dark.
		assertEquals(15, FullDataPointUtil.getSkyLight(points.getLong(1)));
		assertEquals(0, FullDataPointUtil.getSkyLight(points.getLong(2)));
		// Air above, stone 60..100, a thin partly transparent 58..60 layer and stone 0..58;
		// removing one segment folds the thin layer and the stone under it into the upper stone,
		// whose min Y becomes 0.
		RenderDataPointReducingList merged = new RenderDataPointReducingList(new long[] {segment(100, 4080, 0),
				segment(60, 100, 255), segment(58, 60, 100), segment(0, 58, 255)});
		assertTrue(DhRenderReduce.removeLeastImportantSegments(merged, 1));
		assertEquals(0, merged.getMinY(1), "merged into the upper stone");
		RenderDataPointReducingList gap = new RenderDataPointReducingList(new long[] {segment(50, 60, 255),
				segment(40, 50, 0), segment(0, 40, 255)});
		// Here the removed segment is the air gap between two stones, and neither stone is
		// stretched over it.
		assertTrue(DhRenderReduce.removeLeastImportantSegments(gap, 1));
		assertEquals(0xFFFF, gap.getHigher(1), "dropped, not bridged");

		// A single run from 300 to 310 at Y 300 counts as floating; adding a run from 0 to 290
		// makes the result false.
		assertTrue(DhSideSky.floating(300, new int[] {300}, new int[] {310}, 1));
		assertFalse(DhSideSky.floating(300, new int[] {300, 0}, new int[] {310, 290}, 2), "chained to 0");

		// A fake clock that the sleep callback advances by each requested slice, so the pump sees
		// time pass without real sleeping.
		long[] clock = {0};
		List<Long> slices = new ArrayList<>();
		assertFalse(DhShutdownPump.await(12, 5, () -> clock[0], () -> {}, nanos -> {
			slices.add(nanos);
			clock[0] += nanos;
			return false;
		}));
		// A 12-nanosecond budget in slices of at most 5 gives 0, 5, 5 and a final 2, which sum to
		// 12; with every slice returning false, await returns false.
		assertEquals(List.of(0L, 5L, 5L, 2L), slices);
	}
}
