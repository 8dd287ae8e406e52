/*
 * Each client tick, while a singleplayer windowed level is shown with Distant Horizons rendering
 * on, picks up to two extra vertical slabs with DhSlabMath.select and gives each one a server and
 * client level wrapper that DH loads as its own level. An entry goes LOADING, then ACTIVE when the
 * loader thread finishes; it becomes COOLING when no longer wanted and UNLOADING once 30 s pass
 * without being wanted again. A failed load becomes FAILED and is not retried for 30 s. The loader
 * thread reports finished unloads and failures only through FINISHED, which the tick drains before
 * it touches ENTRIES. ACTIVE loaded entries are published to DhSlabRegistry every tick.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.common.wrappers.misc.ServerPlayerWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.Mc3;
import dev.mc3.server.FarLodColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client side of the vertical slabs. Each tick it picks the slabs
 * to show from the camera height and the server level's content
 * ranges, and loads, activates, cools down and unloads one DH
 * level per slab. Loading and unloading run on a single background
 * thread; the results are published through {@link DhSlabRegistry}.
 */
public final class DhSlabClient {
	/**
	 * LOADING, ACTIVE and COOLING entries count as held when slabs are selected, so they get the
	 * hysteresis bonus; UNLOADING and FAILED entries do not.
	 */
	private enum State { LOADING, ACTIVE, COOLING, UNLOADING, FAILED }

	private static final class Entry {
		final int slab;
		final Mc3SlabServerLevelWrapper server;
		final Mc3SlabClientLevelWrapper client;
		/**
		 * Written by both the tick and the loader thread, hence volatile.
		 */
		volatile State state = State.LOADING;
		// Set by the loader thread once DH has loaded the slab level.
		volatile DhClientServerLevel level;
		/**
		 * A System.nanoTime deadline, compared as now - coolDeadline >= 0 so the check stays
		 * correct if nanoTime wraps.
		 */
		long coolDeadline;

		Entry(int slab, Mc3SlabServerLevelWrapper server, Mc3SlabClientLevelWrapper client) {
			this.slab = slab;
			this.server = server;
			this.client = client;
		}
	}

	private static final long COOL_DOWN_NANOS = 30_000_000_000L;
	private static final long FAILURE_RETRY_NANOS = 30_000_000_000L;

	/**
	 * One entry per slab index, in any state; an entry leaves only through drainFinished,
	 * unloadAll or dropAll.
	 */
	private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
	/**
	 * Per slab, the nanoTime before which a failed slab is not loaded again.
	 */
	private static final Map<Integer, Long> RETRY_AFTER = new HashMap<>();
	/**
	 * Entries whose unload finished or whose load failed, queued by the loader thread for the tick
	 * to remove.
	 */
	private static final ConcurrentLinkedQueue<Entry> FINISHED = new ConcurrentLinkedQueue<>();

	private static ExecutorService loader;
	private static DhClientServerWorld world;
	/**
	 * The client level the entries were made for; a different level under the same DH world
	 * unloads them all.
	 */
	private static ClientLevel levelKey;
	/**
	 * Always replaced by an immutable list, so readers of debugLines() never see it half built.
	 */
	private static volatile List<String> debugLines = List.of();
	private static long lastDebugOverlayNanos;
	private static long lastDebug;

	private DhSlabClient() {
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(DhSlabClient::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> dropAll());
		// Stop the loader thread when the client shuts down.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			dropAll();
			if (loader != null) {
				loader.shutdownNow();
			}
		});
	}

	private static void tick(Minecraft minecraft) {
		long started = DhSlabStats.ENABLED ? System.nanoTime() : 0L;
		try {
			tick0(minecraft);
		} finally {
			if (DhSlabStats.ENABLED) {
				DhSlabStats.time(DhSlabStats.T_TICK, started);
			}
		}
	}

	private static void tick0(Minecraft minecraft) {
		ClientLevel level = minecraft.level;
		if (level == null
				|| minecraft.player == null
				|| minecraft.getSingleplayerServer() == null
				|| !DistantHorizonsCompat.windowed(level)
				|| !Config.Client.quickEnableRendering.get()) {
			// The DH world may keep running, so its slab levels are unloaded before the entries go.
			unloadAll();
			dropAll();
			return;
		}

		AbstractDhWorld abstractWorld = SharedApi.getAbstractDhWorld();
		if (!(abstractWorld instanceof DhClientServerWorld dhWorld)) {
			// Entries are forgotten here without queuing any unloads.
			dropAll();
			return;
		}

		if (dhWorld != world) {
			// dropAll clears world, so the new world is stored only afterwards.
			dropAll();
			world = dhWorld;
		} else if (level != levelKey && levelKey != null) {
			// The client level changed under the same DH world: unload the old level's slabs.
			unloadAll();
		}
		levelKey = level;

		ServerLevel serverLevel = minecraft.getSingleplayerServer().getLevel(level.dimension());
		IClientLevelWrapper baseClient = ClientLevelWrapper.getWrapper(level);
		// Nothing is loaded or drained until the base level has its DH level.
		if (serverLevel == null || baseClient == null || baseClient.getDhLevel() == null) {
			return;
		}

		// Drained first so removed slabs drop out of activeSlabs and can be loaded again, subject
		// to RETRY_AFTER.
		drainFinished();

		long now = System.nanoTime();
		double cameraY = minecraft.gameRenderer.mainCamera().position().y;
		int base = DistantHorizonsCompat.windowMinY();
		// LOD render distance, converted from chunks to blocks.
		double radiusBlocks = Config.Client.Advanced.Graphics.Quality.lodChunkRenderDistanceRadius.get() * 16.0;

		Set<Integer> activeSlabs = new HashSet<>();
		for (Entry entry : ENTRIES.values()) {
			if (entry.state != State.UNLOADING && entry.state != State.FAILED) {
				activeSlabs.add(entry.slab);
			}
		}

		// At most MAX_ACTIVE_SLABS - 1 slabs, nearest first, never slab 0.
		List<Integer> wanted = DhSlabMath.select(cameraY, base, radiusBlocks, FarLodColumns.contentCubeRanges(serverLevel), activeSlabs);
		for (int slab : wanted) {
			Entry entry = ENTRIES.get(slab);
			if (entry == null) {
				Long retry = RETRY_AFTER.get(slab);
				// A slab that failed at time t is skipped until t + 30 s, then loaded with a fresh
				// entry.
				if (retry == null || now - retry >= 0L) {
					startLoad(slab, base, level, serverLevel, dhWorld, minecraft);
				}
			} else if (entry.state == State.COOLING) {
				entry.state = State.ACTIVE;
			}
		}

		List<DhSlabRegistry.ActiveSlab> active = new ArrayList<>();
		for (Entry entry : new ArrayList<>(ENTRIES.values())) {
			// An entry still LOADING is not cooled; once ACTIVE and unwanted it starts its 30 s
			// the next tick.
			if (entry.state == State.ACTIVE && wanted.contains(entry.slab) == false) {
				entry.state = State.COOLING;
				entry.coolDeadline = now + COOL_DOWN_NANOS;
			} else if (entry.state == State.COOLING && now - entry.coolDeadline >= 0L) {
				entry.state = State.UNLOADING;
				submitUnload(entry, dhWorld);
			}

			// COOLING entries stay loaded but are left out of the published list.
			if (entry.state == State.ACTIVE && entry.level != null) {
				active.add(new DhSlabRegistry.ActiveSlab(entry.slab, entry.server.getMinHeight(), entry.server, entry.client, entry.level));
			}
		}

		DhSlabRegistry.publish(active, cameraY);

		refreshDebugLines(baseClient.getDhLevel(), active, wanted, base);

		if (DhSlabStats.ENABLED && now - lastDebug >= 10_000_000_000L) {
			lastDebug = now;
			debugLog(baseClient.getDhLevel(), active, cameraY);
		}
	}

	private static String quadtree(Object level) {
		QuadtreeStats stats = quadtreeStats(level);
		return "enabledSections=" + stats.enabledSections
				+ " withBuffers=" + stats.withBuffers
				+ " uploadedNonEmpty=" + stats.uploadedNonEmpty;
	}

	private record QuadtreeStats(int enabledSections, int withBuffers, int uploadedNonEmpty) {
	}

	/**
	 * Counts enabled render sections, those holding a buffer container, and those whose buffers
	 * are uploaded with at least one VBO; anything not a DhClientServerLevel with a render buffer
	 * handler gives zeros.
	 */
	private static QuadtreeStats quadtreeStats(Object level) {
		if (!(level instanceof DhClientServerLevel l) || l.getRenderBufferHandler() == null) {
			return new QuadtreeStats(0, 0, 0);
		}

		ArrayList<LodRenderSection> sections = new ArrayList<>();
		l.getRenderBufferHandler().lodQuadTree.populateListWithEnabledRenderSections(sections);

		int withBuffers = 0;
		int nonEmpty = 0;

		for (LodRenderSection section : sections) {
			LodBufferContainer container = section == null ? null : section.renderBufferContainer;

			if (container == null) {
				continue;
			}

			withBuffers++;

			if (container.buffersUploaded && container.hasNonNullVbos() && container.vboBufferCount() != 0) {
				nonEmpty++;
			}
		}

		return new QuadtreeStats(sections.size(), withBuffers, nonEmpty);
	}

	public static List<String> debugLines() {
		return debugLines;
	}

	private static void refreshDebugLines(Object baseLevel, List<DhSlabRegistry.ActiveSlab> active, List<Integer> wanted, int base) {
		long now = System.nanoTime();
		// Rebuilt at most every 250 ms; dropAll resets the timestamp so the next tick rebuilds at
		// once.
		if (now - lastDebugOverlayNanos < 250_000_000L) {
			return;
		}
		lastDebugOverlayNanos = now;

		Map<Integer, DhLodBridge.GeneratorSnapshot> generators = new HashMap<>();
		for (DhLodBridge.GeneratorSnapshot snapshot : DhLodBridge.debugSnapshots()) {
			generators.put(snapshot.slab(), snapshot);
		}

		Map<Integer, DhSlabRegistry.ActiveSlab> activeBySlab = new HashMap<>();
		for (DhSlabRegistry.ActiveSlab slab : active) {
			activeBySlab.put(slab.slab(), slab);
		}

		// Rows cover slab 0, every wanted or active slab and every slab with a generator snapshot,
		// sorted ascending.
		Set<Integer> slabs = new HashSet<>(generators.keySet());
		slabs.add(0);
		slabs.addAll(wanted);
		for (DhSlabRegistry.ActiveSlab slab : active) {
			slabs.add(slab.slab());
		}

		List<String> lines = new ArrayList<>();
		slabs.stream().sorted().forEach(slab -> {
			DhLodBridge.GeneratorSnapshot generator = generators.get(slab);
			// The generator's own height range wins over the computed slab range when a snapshot
			// exists.
			int minY = generator == null ? DhSlabMath.minY(slab, base) : generator.minY();
			int maxY = generator == null ? DhSlabMath.maxYExclusive(slab, base) : generator.maxYExclusive();
			DhSlabRegistry.ActiveSlab activeSlab = activeBySlab.get(slab);
			// Slab 0 reads the base level and always shows as loaded and enabled.
			QuadtreeStats render = slab == 0 ? quadtreeStats(baseLevel) : activeSlab == null ? new QuadtreeStats(0, 0, 0) : quadtreeStats(activeSlab.level());
			boolean loaded = slab == 0 || activeSlab != null;
			boolean enabled = slab == 0 || wanted.contains(slab);
			long done = generator == null ? 0L : generator.done();
			int queued = generator == null ? 0 : generator.queued() + generator.running();
			lines.add(DhSlabStats.formatDebugLine(slab, minY, maxY, enabled, loaded, done, queued, render.uploadedNonEmpty));
		});

		debugLines = List.copyOf(lines);
	}

	private static void debugLog(Object baseLevel, List<DhSlabRegistry.ActiveSlab> active, double cameraY) {
		Mc3.LOGGER.info("DHSLAB times {}", DhSlabStats.timesAndReset());

		Mc3.LOGGER.info("DHSLAB client camY={} slab=0 {} {}", cameraY, quadtree(baseLevel), DhSlabStats.render(0));

		for (DhSlabRegistry.ActiveSlab slab : active) {
			Mc3.LOGGER.info("DHSLAB client slab={} {} {}", slab.slab(), quadtree(slab.level()), DhSlabStats.render(slab.slab()));
		}
	}

	private static void startLoad(int slab, int base, ClientLevel clientLevel, ServerLevel serverLevel, DhClientServerWorld dhWorld, Minecraft minecraft) {
		ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
		Mc3SlabServerLevelWrapper server = new Mc3SlabServerLevelWrapper(serverLevel, slab, DhSlabMath.minY(slab, base));
		Mc3SlabClientLevelWrapper client = new Mc3SlabClientLevelWrapper(clientLevel, server);
		server.setClientWrapper(client);

		Entry entry = new Entry(slab, server, client);
		// Stored as LOADING before the load is queued, so later ticks do not start a second load
		// for this slab.
		ENTRIES.put(slab, entry);

		// The player is looked up and wrapped on the tick thread; the task only adds it.
		ServerPlayerWrapper playerWrapper = player == null ? null : ServerPlayerWrapper.getWrapper(player);
		executor().execute(() -> {
			try {
				// The server wrapper is loaded and given the player before the client wrapper is
				// loaded.
				DhClientServerLevel level = dhWorld.getOrLoadLevel(server);
				if (level == null) {
					throw new IllegalStateException("Distant Horizons did not load the slab level");
				}

				if (playerWrapper != null) {
					level.addPlayer(playerWrapper);
				}

				if (dhWorld.getOrLoadLevel(client) == null) {
					throw new IllegalStateException("Distant Horizons did not load the slab client level");
				}

				// level is set before state, so once the tick reads ACTIVE it also sees the level.
				entry.level = level;
				entry.state = State.ACTIVE;
				Mc3.LOGGER.info("Loaded Distant Horizons slab {} (Y {}..{}) for {}", slab, server.getMinHeight(), server.getMinHeight() + DhSlabMath.SLAB_HEIGHT, serverLevel.dimension().identifier());

				// The DH world was replaced during the load and tick has dropped this entry, so
				// its levels are unloaded right away.
				if (SharedApi.getAbstractDhWorld() != dhWorld) {
					unload(entry, dhWorld);
				}
			} catch (Throwable failure) {
				entry.state = State.FAILED;
				Mc3.LOGGER.warn("Distant Horizons slab {} failed to load: {}", slab, failure.toString());
				// What did load of the slab is unloaded, so a retry does not leave it behind.
				unload(entry, dhWorld);
				FINISHED.add(entry);
			}
		});
	}

	private static void submitUnload(Entry entry, DhClientServerWorld dhWorld) {
		// Unpublish the slabs before DH closes this one.
		DhSlabRegistry.clear();
		executor().execute(() -> {
			unload(entry, dhWorld);
			FINISHED.add(entry);
		});
	}

	/**
	 * The client wrapper is unloaded before the server wrapper; failures are logged and swallowed,
	 * so callers still queue the entry.
	 */
	private static void unload(Entry entry, DhClientServerWorld dhWorld) {
		try {
			dhWorld.unloadLevel(entry.client);
			dhWorld.unloadLevel(entry.server);
			Mc3.LOGGER.info("Unloaded Distant Horizons slab {}", entry.slab);
		} catch (Throwable failure) {
			Mc3.LOGGER.warn("Distant Horizons slab {} failed to unload: {}", entry.slab, failure.toString());
		}
	}

	private static void drainFinished() {
		Entry entry;
		while ((entry = FINISHED.poll()) != null) {
			// Removed only if this exact entry is still mapped, so a newer entry for the same slab
			// survives.
			if (ENTRIES.get(entry.slab) == entry) {
				ENTRIES.remove(entry.slab);
			}
			if (entry.state == State.FAILED) {
				RETRY_AFTER.put(entry.slab, System.nanoTime() + FAILURE_RETRY_NANOS);
			}
		}
	}

	/**
	 * The map is cleared at once while unloads run in the background; these entries never reach
	 * FINISHED, and RETRY_AFTER is kept.
	 */
	private static void unloadAll() {
		DhClientServerWorld dhWorld = world;

		DhSlabRegistry.clear();
		for (Entry entry : ENTRIES.values()) {
			if (dhWorld != null && entry.state != State.UNLOADING && entry.state != State.FAILED) {
				entry.state = State.UNLOADING;
				// The executor has one thread, so an unload queued for a still LOADING entry runs
				// only after its load task ends.
				executor().execute(() -> unload(entry, dhWorld));
			}
		}
		ENTRIES.clear();
	}

	/**
	 * Resets all client state without unloading any DH level.
	 */
	private static void dropAll() {
		DhSlabRegistry.clear();
		ENTRIES.clear();
		RETRY_AFTER.clear();
		FINISHED.clear();
		debugLines = List.of();
		lastDebugOverlayNanos = 0L;
		world = null;
		levelKey = null;
	}

	/**
	 * Lazily creates a single daemon thread, so loads and unloads run one at a time in submission
	 * order and never hold the JVM open; a shut-down executor is replaced.
	 */
	private static synchronized ExecutorService executor() {
		if (loader == null || loader.isShutdown()) {
			loader = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "mc3-dh-slab-loader");
				thread.setDaemon(true);
				return thread;
			});
		}
		return loader;
	}
}
