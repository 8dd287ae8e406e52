package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.mc3.Mc3;
import dev.mc3.server.FarLodColumns;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * MC3's Distant Horizons world generator for one windowed level or slab: queues DH's LOD section
 * requests and serves them from the far-LOD pipeline, ticked by {@link DhLodBridge}.
 */
public final class DhLodGenerator implements IDhApiWorldGenerator {

	/** One DH request: a section of {@code widthChunks}² chunk columns, answered through {@code answer}. */
	private record Request(int chunkX, int chunkZ, int widthChunks, IDhApiFullDataSource output,
			Consumer<IDhApiFullDataSource> consumer, CompletableFuture<Void> answer) {
	}

	private final ServerLevel level;
	private final int slab;
	private final int bandMinY;
	private final int minCubeY;
	private final int maxCubeY;
	private final boolean skylit;
	/** Guarded by itself, as are {@link #closed}'s changes. */
	private final List<Request> queue = new ArrayList<>();
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger runningColumns = new AtomicInteger();
	private final AtomicLong completed = new AtomicLong();
	private final AtomicLong rejected = new AtomicLong();
	/** The level's players as {chunk x, chunk z, cube y}, taken each tick on the server thread. */
	private volatile int[][] viewers = new int[0][];
	private volatile @Nullable FarLodColumns columns;
	private volatile boolean closed;
	private volatile boolean failureLogged;
	/** Server thread only: ticks since the generator was made, for the far-LOD budget's ramp. */
	private long ageTicks;

	public DhLodGenerator(ServerLevel level, IDhApiLevelWrapper wrapper) {
		this.level = level;
		// The base level is slab 0; a slab wrapper reports its own number, and every wrapper its floor.
		this.slab = wrapper instanceof Mc3SlabServerLevelWrapper slabWrapper ? slabWrapper.slab() : 0;
		this.bandMinY = wrapper.getMinHeight();
		// floorDiv rounds toward negative infinity, so for example Y -64 gives cube -4 and Y -1
		// gives cube -1, not 0.
		this.minCubeY = Math.floorDiv(this.bandMinY, 16);
		// Inclusive top cube: a band from 0 to 384 exclusive gives maxCubeY 23.
		this.maxCubeY = Math.floorDiv(bandMaxYExclusive() - 1, 16);
		this.skylit = level.dimensionType().hasSkyLight();
	}

	/**
	 * Queues DH's request for one section. Refused (and counted) once closed, or when the level has no
	 * far-LOD pipeline to generate from.
	 */
	@Override
	public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, IDhApiFullDataSource output,
			Consumer<IDhApiFullDataSource> resultConsumer) {
		// DH's width is in data columns, 16 per chunk. For example, 64 columns give 4 chunks. The
		// floor of 1 makes a width under 16 still cover one chunk column.
		Request request = new Request(chunkPosMinX, chunkPosMinZ, Math.max(1, output.getWidthInDataColumns() >> 4),
				output, resultConsumer, new CompletableFuture<>());
		// The check and the add share the lock that close takes, so no request can be queued after
		// close has drained the queue.
		synchronized (this.queue) {
			if (!this.closed && columns() != null) {
				this.queue.add(request);
				return request.answer();
			}
		}
		// Refused requests are counted and reported when the generator closes.
		this.rejected.incrementAndGet();
		return CompletableFuture.failedFuture(new IllegalStateException(
				"MC3 generates no LODs for " + this.level.dimension().identifier()));
	}

	/** Stops accepting and running requests when the level unloads. */
	public void close() {
		List<Request> dropped;
		// The flag is set and the queue drained under one lock, so generateLod cannot add a
		// request in between.
		synchronized (this.queue) {
			this.closed = true;
			dropped = new ArrayList<>(this.queue);
			this.queue.clear();
		}
		// Running sections see the flag through their cancel check and are not answered.
		dropped.forEach(request -> request.answer().cancel(false));
		Mc3.LOGGER.info("Closed MC3 Distant Horizons generator for {} (slab {}): {} sections completed, {} refused",
				this.level.dimension().identifier(), this.slab, this.completed.get(), this.rejected.get());
	}

	/** Distance of the nearest queued request, or {@link Long#MAX_VALUE} when nothing is queued. */
	public long nearestQueuedDistance() {
		// viewers is read once, outside the lock, so every request is measured against the same
		// players.
		int[][] seen = this.viewers;
		long nearest = Long.MAX_VALUE;
		synchronized (this.queue) {
			for (Request request : this.queue) {
				nearest = Math.min(nearest, distance(request, seen));
			}
		}
		return nearest;
	}

	/** Server-thread tick: starts queued work, yielding to other generators with nearer requests. */
	public void tick(MinecraftServer server, long otherNearest) {
		this.ageTicks++;
		List<ServerPlayer> players = this.level.players();
		int[][] seen = new int[players.size()][];
		for (int i = 0; i < seen.length; i++) {
			ServerPlayer player = players.get(i);
			// Shifting by 4 gives chunk x, chunk z and cube y, rounding down for negative
			// coordinates.
			seen[i] = new int[] {player.getBlockX() >> 4, player.getBlockZ() >> 4, player.getBlockY() >> 4};
		}
		// Published before the closed check, so nearestQueuedDistance uses this tick's players
		// even when nothing starts.
		this.viewers = seen;
		FarLodColumns pipeline = columns();
		if (this.closed || pipeline == null) {
			return;
		}
		// The allowance counts columns; a section spends one per chunk column it starts.
		int allowance = pipeline.startAllowance(this.runningColumns.get(), server.getAverageTickTimeNanos(), this.ageTicks);
		// The allowance is checked only before each start, so the last section can overspend it.
		// For example, 3 left and a 4-chunk section leave -13.
		while (allowance > 0) {
			Request next = takeNearest(otherNearest);
			if (next == null) {
				return;
			}
			start(next, pipeline);
			allowance -= next.widthChunks() * next.widthChunks();
		}
	}

	/** The nearest queued request, taken off the queue; null when none is queued or another generator's is nearer. */
	private @Nullable Request takeNearest(long otherNearest) {
		int[][] seen = this.viewers;
		synchronized (this.queue) {
			// Sections DH cancelled while they waited are dropped unanswered.
			this.queue.removeIf(request -> request.answer().isDone());
			Request nearest = null;
			long best = Long.MAX_VALUE;
			for (Request request : this.queue) {
				long distance = distance(request, seen);
				// On equal distances the request queued first wins.
				if (nearest == null || distance < best) {
					nearest = request;
					best = distance;
				}
			}
			// Yields only to a strictly nearer request elsewhere, so equal distances never stall
			// both generators. With no viewers or no other queue, both values are Long.MAX_VALUE
			// and the request is taken.
			if (nearest == null || best > otherNearest) {
				return null;
			}
			this.queue.remove(nearest);
			return nearest;
		}
	}

	/** Squared distance from the section's centre to the nearest viewer, the band's vertical gap included. */
	private long distance(Request request, int[][] seen) {
		long best = Long.MAX_VALUE;
		// Centre of the section in chunks: a 4-wide section at chunk 8 centres on chunk 10.
		int centreX = request.chunkX() + request.widthChunks() / 2;
		int centreZ = request.chunkZ() + request.widthChunks() / 2;
		for (int[] viewer : seen) {
			best = Math.min(best, FarLodColumns.distanceSquared3d(centreX - viewer[0], centreZ - viewer[1],
					FarLodColumns.verticalGap(viewer[2], this.minCubeY, this.maxCubeY)));
		}
		return best;
	}

	private void start(Request request, FarLodColumns pipeline) {
		this.running.incrementAndGet();
		// Polled by the pipeline while it works; it is true once the generator closes or DH's
		// future is done, including when DH cancels it.
		BooleanSupplier cancelled = () -> this.closed || request.answer().isDone();
		int islandFloorY = pipeline.islandFloorY();
		int width = request.widthChunks();
		// One part per chunk column, row-major with dx = i / width; a 4-wide section has 16 parts.
		CompletableFuture<?>[] parts = new CompletableFuture<?>[width * width];
		for (int i = 0; i < parts.length; i++) {
			int dx = i / width;
			int dz = i % width;
			// Counted before the part starts and uncounted on any outcome, so tick's allowance
			// sees every column in flight.
			this.runningColumns.incrementAndGet();
			parts[i] = pipeline.cubes(request.chunkX() + dx, request.chunkZ() + dz, this.minCubeY, this.maxCubeY, cancelled)
					.thenAccept(cubes -> writeColumns(request.output(), dx, dz, request.chunkX() + dx,
							request.chunkZ() + dz, cubes, islandFloorY))
					.whenComplete((done, failure) -> this.runningColumns.decrementAndGet());
		}
		// allOf completes only after every column is done, and fails if any column failed.
		CompletableFuture.allOf(parts).whenComplete((done, failure) -> {
			this.running.decrementAndGet();
			// Cancellation is checked first, so a closed or cancelled request never hands its
			// output to DH, even after a failure.
			if (cancelled.getAsBoolean()) {
				request.answer().cancel(false);
			} else if (failure != null) {
				// Only the first failure is logged for this generator; every failed request is
				// still completed exceptionally.
				if (!this.failureLogged) {
					this.failureLogged = true;
					Mc3.LOGGER.warn("Distant Horizons LOD section at chunk {},{} failed: {}", request.chunkX(),
							request.chunkZ(), failure.toString());
				}
				request.answer().completeExceptionally(failure);
			} else {
				// The consumer receives the filled output before the answer completes.
				request.consumer().accept(request.output());
				this.completed.incrementAndGet();
				request.answer().complete(null);
			}
		});
	}

	/** Turns one chunk column's cubes into the section's 16×16 data columns at chunk offset (dx, dz). */
	private void writeColumns(IDhApiFullDataSource output, int dx, int dz, int chunkX, int chunkZ,
			List<LayeredChunkGenerator.GeneratedFullCube> cubes, int islandFloorY) {
		List<DhColumnBuilder.CubeSlice> slices = new ArrayList<>(cubes.size());
		for (LayeredChunkGenerator.GeneratedFullCube cube : cubes) {
			// The cube's y times 16 is its bottom world Y. Sky light is left out in levels without
			// sky light.
			slices.add(new DhColumnBuilder.CubeSlice(cube.position().y() * 16, cube.section(),
					this.skylit ? cube.skyLight() : null, cube.blockLight()));
		}
		// The air above the highest cube takes the biome at the top of the band.
		Holder<Biome> fallback = this.level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
				QuartPos.fromBlock(chunkX * 16 + 8), QuartPos.fromBlock(bandMaxYExclusive() - 1),
				QuartPos.fromBlock(chunkZ * 16 + 8), this.level.getChunkSource().randomState().sampler());
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				List<DhApiTerrainDataPoint> points = new ArrayList<>();
				for (DhColumnBuilder.Run run : DhColumnBuilder.buildColumn(slices, x, z, this.bandMinY, this.skylit,
						fallback, islandFloorY)) {
					points.add(new DhApiTerrainDataPoint(run.blockLight(), run.skyLight(), run.bottom(),
							run.topExclusive(), run.state(), run.biome()));
				}
				// The section's data column index: dx 2 and x 5 give column 37.
				output.setApiDataPointColumn(dx * 16 + x, dz * 16 + z, points);
			}
		}
	}

	/** The level's far-LOD pipeline, looked up until it exists. */
	private @Nullable FarLodColumns columns() {
		// A missing pipeline is looked up again on each call; once found it is kept.
		FarLodColumns found = this.columns;
		if (found == null) {
			found = FarLodColumns.of(this.level);
			this.columns = found;
		}
		return found;
	}

	/** The slab this generator serves (0 for the base level). */
	public int slabIndex() {
		return this.slab;
	}

	/** Bottom world Y of the generated band. */
	public int bandMinY() {
		return this.bandMinY;
	}

	/** Top world Y of the generated band, exclusive. */
	public int bandMaxYExclusive() {
		return DistantHorizonsCompat.windowMaxY(this.bandMinY);
	}

	public int queuedSections() {
		synchronized (this.queue) {
			return this.queue.size();
		}
	}

	public int runningSections() {
		return this.running.get();
	}

	public long completedSections() {
		return this.completed.get();
	}

	public long rejectedSections() {
		return this.rejected.get();
	}
}
