/*
 * Generates distant level-of-detail cube columns on a dedicated thread pool and returns them
 * either as encoded ingest payloads or as raw generated cubes. Callers either submit a
 * ColumnRequest with a result queue, or ask for one column as a future. The submit path and the
 * raw-probe path update shared atomic counters for queued, active, finished and failed work and
 * busy time. The per-level worker picks which cube Ys of a column to build from cached noise
 * height probes of the primary layer, of layers wholly above it and of layers wholly below it,
 * widened by the four neighbouring columns. It then assembles those cubes and drops the all-air
 * ones. Once closed, new work is refused and the pool is shut down.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;

/**
 * Far-LOD cube generator: columns planned by {@link FarLodPlanner} are
 * generated on a dedicated pool via {@link PerCubeFullAssembly} and handed
 * back as {@link VoxyIngestPayload}s or raw generated cubes.
 */
final class FarLodGeneration implements AutoCloseable {

    /** A column to generate, with the planning snapshot it was planned from. */
    record ColumnRequest(long column, int epoch, int centreCubeX, int centreCubeY,
                         int centreCubeZ, int horizontalRadius, int verticalRadius,
                         BooleanSupplier cancelled,
                         int minCubeY, int maxCubeY) {

        /**
         * Convenience form with no cube-Y window: the minimum and maximum default to the full int
         * range, so cubeYs ends up clamping only to the level's own section range.
         */
        ColumnRequest(long column, int epoch, int centreCubeX, int centreCubeY,
                      int centreCubeZ, int horizontalRadius, int verticalRadius,
                      BooleanSupplier cancelled) {
            this(column, epoch, centreCubeX, centreCubeY, centreCubeZ,
                    horizontalRadius, verticalRadius, cancelled,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }

    /** Outcome of one column: early-exit is {@code failed || cancelled}. */
    record ColumnResult(long column, int epoch, List<VoxyIngestPayload> cubes,
                        boolean failed, boolean cancelled, long nanos) {

        /**
         * Used for failure results: the column is not marked cancelled and no time is recorded for
         * it.
         */
        ColumnResult(long column, int epoch, List<VoxyIngestPayload> cubes, boolean failed) {
            this(column, epoch, cubes, failed, false, 0L);
        }
    }

    /** Generates one whole column; the real implementation is per-cube
     *  assembly, tests may substitute their own. May throw. */
    @FunctionalInterface
    interface ColumnGenerator {
        /**
         * Checked exceptions are allowed here; submit turns any Throwable into a failed result,
         * and probeColumn wraps them in a CompletionException.
         */
        List<VoxyIngestPayload> generate(ColumnRequest request) throws Exception;
    }

    /** Raw, unencoded companion of {@link ColumnGenerator}: column
     *  coordinates plus a cube-Y window. */
    @FunctionalInterface
    interface CubeColumnGenerator {
        List<LayeredChunkGenerator.GeneratedFullCube> generate(
                int chunkX, int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled);
    }

    /** Probe-cache ceiling: all height probes are dropped once the caches
     *  together hold more entries than this. */
    private static final int MAX_PROBE_ENTRIES = 600_000;
    /** Pristine terrain cache size for the terrain-only generator. */
    private static final int TERRAIN_CACHE_ENTRIES = 6144;
    /** Pristine terrain cache size for the decorating generator. */
    private static final int DECORATED_CACHE_ENTRIES = 49_152;

    /**
     * Only the first five failures are logged, so a column that keeps failing cannot flood the
     * log; the failures counter keeps counting past this limit.
     */
    private static final int MAX_LOGGED_FAILURES = 5;

    private final ExecutorService executor;
    private final ColumnGenerator generator;
    private final int workers;
    /** Raw entry of the same worker (absent when constructed with a
     *  substitute {@link ColumnGenerator}). */
    private @Nullable CubeColumnGenerator cubeGenerator;

    /**
     * Incremented before a task is handed to the pool and decremented when the task starts
     * running, so it counts tasks that are accepted but not yet started.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Counts tasks currently inside the generator; the finally blocks decrement it even when
     * generation throws.
     */
    private final AtomicInteger active = new AtomicInteger();
    /**
     * Adds the size of each returned list; with the level worker these are only cubes that are not
     * all air, unlike builtCubes.
     */
    private final AtomicLong generatedCubes = new AtomicLong();
    private final AtomicLong emptyCubes = new AtomicLong();
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * busyNanos and finishedColumns are only updated for columns that complete successfully, so
     * failed or cancelled columns do not affect meanColumnMillis.
     */
    private final AtomicLong busyNanos = new AtomicLong();
    private final AtomicLong finishedColumns = new AtomicLong();
    /** Cubes actually built (assembled), including all-air ones; the counter
     *  can be supplied from outside so it is shared with the worker. */
    private final AtomicLong builtCubes;
    /**
     * Volatile, so a close on one thread is seen by submit and probeCubes on other threads.
     */
    private volatile boolean closed;
    /** Lowest Y of any sky layer above the primary layer, or
     *  {@code MAX_VALUE} when there is none. */
    private volatile int islandFloorY = Integer.MAX_VALUE;

    /** Starts with a fresh built-cube counter. */
    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers) {
        // Delegates with a private counter, so builtCubes() stays at zero unless the generator
        // updates that counter itself.
        this(executor, generator, workers, new AtomicLong());
    }

    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers,
            AtomicLong builtCubes) {
        this.builtCubes = builtCubes;
        this.executor = executor;
        this.generator = generator;
        this.workers = workers;
    }

    /**
     * Builds the generator for {@code level}, or empty unless the generation
     * mode is {@code per_cube} and the level uses a {@link LayeredChunkGenerator}.
     */
    static Optional<FarLodGeneration> create(ServerLevel level) {
        // Returns empty when the mode is anything other than per_cube, including when it is null,
        // because equals is called on the literal.
        if (!"per_cube".equals(Mc3Config.get().generationMode())) {
            return Optional.empty();
        }
        if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
            return Optional.empty();
        }
        Mc3Config config = Mc3Config.get();
        // The worker count comes from the configured value and the processor count, and is used
        // both as the pool size and as what workers() reports.
        int workers = FarLodBudget.workers(config.farLodWorkers,
                Runtime.getRuntime().availableProcessors());
        ExecutorService executor = WorldgenExecutors.fixedExecutor("mc3-farlod-", 1, workers, true);
        // The same counter goes to the worker and to the generation object, so builtCubes()
        // reports the cubes the worker assembled.
        AtomicLong built = new AtomicLong();
        LevelWorker worker = new LevelWorker(level, layered, config.farLodDecorate,
                config, built);
        // The worker's generate method becomes the ColumnGenerator; the fields set below are not
        // final because only this factory fills them in after construction.
        FarLodGeneration created = new FarLodGeneration(executor, worker::generate, workers, built);
        // expose the raw cube entry of the same worker
        created.cubeGenerator = worker::generateCubes;
        // Copied once here; the layer list is read only at this point, so later layer changes
        // would not be reflected.
        created.islandFloorY = worker.islandFloorY();
        return Optional.of(created);
    }

    /** Lowest Y of any sky layer above the primary layer, or {@code MAX_VALUE}. */
    int islandFloorY() {
        return islandFloorY;
    }

    int workers() {
        return workers;
    }

    int queuedColumns() {
        return queued.get();
    }

    int activeColumns() {
        return active.get();
    }

    long generatedCubes() {
        return generatedCubes.get();
    }

    /** Cumulative cubes built, including all-air ones. */
    long builtCubes() {
        return builtCubes.get();
    }

    double meanColumnMillis() {
        long columns = finishedColumns.get();
        // Average over successful columns only. For example, 30,000,000 busy nanos over 3 columns
        // gives 30,000,000 / 1e6 / 3 = 10.0 ms. With no finished columns it returns 0.0 instead of
        // dividing by zero.
        return columns == 0 ? 0.0 : busyNanos.get() / 1e6 / columns;
    }

    /**
     * Returns true once the task is accepted. Exactly one ColumnResult is then added to the sink
     * when the task runs: cancelled, failed or successful. Returns false when closed or rejected,
     * and in that case nothing is ever added.
     */
    boolean submit(ColumnRequest request, ConcurrentLinkedQueue<ColumnResult> sink) {
        if (closed) {
            return false;
        }
        // Counted before execute, so the task can decrement it on start without the count ever
        // going below zero; the rejection branch undoes this.
        queued.incrementAndGet();
        try {
            executor.execute(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                try {
                    // Cancellation is checked when the task starts and not when it is submitted,
                    // so requests that become stale while queued are skipped without generating.
                    // They are reported with cancelled=true and an empty list.
                    if (request.cancelled().getAsBoolean()) {
                        sink.add(new ColumnResult(request.column(), request.epoch(),
                                List.of(), false, true, 0L));
                        return;
                    }
                    List<VoxyIngestPayload> cubes = generator.generate(request);
                    long nanos = System.nanoTime() - started;
                    generatedCubes.addAndGet(cubes.size());
                    busyNanos.addAndGet(nanos);
                    finishedColumns.incrementAndGet();
                    sink.add(new ColumnResult(request.column(), request.epoch(),
                            cubes, false, false, nanos));
                } catch (Throwable t) {
                    int seen = failures.incrementAndGet();
                    if (seen <= MAX_LOGGED_FAILURES) {
                        Mc3.LOGGER.warn("Far LOD column {},{} failed (will retry): {}",
                                FarLodPlanner.unpackX(request.column()),
                                FarLodPlanner.unpackZ(request.column()), t.toString());
                    }
                    // A failed result carries an empty list and the request's epoch, so the
                    // consumer can match it to its plan.
                    sink.add(new ColumnResult(request.column(), request.epoch(),
                            List.of(), true));
                } finally {
                    active.decrementAndGet();
                }
            });
            return true;
        } catch (RejectedExecutionException shutdownRace) {
            queued.decrementAndGet();
            return false;
        }
    }

    /**
     * Generates a single column on the pool, without excluding any near view.
     */
    CompletableFuture<List<VoxyIngestPayload>> probeColumn(int chunkX, int chunkZ) {
        // Column-only request: epoch and centre are zero, both radii are -1, and cancellation is
        // never requested. Unlike submit, this path neither checks closed nor updates the queued,
        // active or timing counters.
        ColumnRequest request = new ColumnRequest(FarLodPlanner.pack(chunkX, chunkZ),
                0, 0, 0, 0, -1, -1, () -> false);
        // If the executor rejects the task, supplyAsync throws RejectedExecutionException from
        // this call instead of returning a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return generator.generate(request);
            } catch (Exception ex) {
                // Supplier cannot throw checked exceptions, so they are wrapped; the future then
                // completes exceptionally with this CompletionException.
                throw new CompletionException(ex);
            }
        }, executor);
    }

    /**
     * Raw column cubes generated on the pool, skipping payload encoding.
     * Fails through the future when there is no raw generator, the pool is
     * closed or the task is rejected.
     */
    CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> probeCubes(
            int chunkX, int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
        // Read once into a local so the null check and the call use the same value.
        CubeColumnGenerator raw = cubeGenerator;
        if (raw == null || closed) {
            return CompletableFuture.failedFuture(
                    new UnsupportedOperationException("no raw cube generator"));
        }
        queued.incrementAndGet();
        try {
            return CompletableFuture.supplyAsync(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                // There is no catch here: an exception completes the returned future exceptionally
                // and is not counted in failures, while finally still releases the active count.
                try {
                    List<LayeredChunkGenerator.GeneratedFullCube> cubes =
                            raw.generate(chunkX, chunkZ, minCubeY, maxCubeY, cancelled);
                    generatedCubes.addAndGet(cubes.size());
                    busyNanos.addAndGet(System.nanoTime() - started);
                    finishedColumns.incrementAndGet();
                    return cubes;
                } finally {
                    active.decrementAndGet();
                }
            }, executor);
        } catch (RejectedExecutionException shutdownRace) {
            queued.decrementAndGet();
            return CompletableFuture.failedFuture(shutdownRace);
        }
    }

    @Override
    public void close() {
        // Set before shutdown so that submit and probeCubes refuse new work rather than racing the
        // shutdown.
        closed = true;
        // shutdownNow interrupts running tasks and drops queued ones; dropped submit tasks never
        // add a result to their sink.
        executor.shutdownNow();
    }

    /**
     * Per-level generation state: the layered generator, the per-cube
     * assembly inputs and the cached layer height probes.
     */
    private static final class LevelWorker {
        private final LayeredChunkGenerator generator;
        private final PerCubeFullAssembly.Inputs inputs;
        private final RandomState randomState;
        private final boolean decorate;
        private final boolean skylit;
        private final int minCubeY;
        private final int maxCubeY;
        private final int depthCubes;
        private final int primaryIndex;
        private final int[] skyLayers;
        private final int[] belowLayers;
        private final FarLodPlanner.CubeRange[] contentMask;
        /**
         * Probe caches hold the primary layer's WORLD_SURFACE and OCEAN_FLOOR tops in separate
         * maps, because both are keyed only by packed column.
         */
        private final Long2IntMap surfaceTops = newProbeMap();
        private final Long2IntMap floorTops = newProbeMap();
        /**
         * One top cache per sky layer, and a top and a bottom cache per below layer, indexed in
         * parallel with skyLayers and belowLayers.
         */
        private final Long2IntMap[] skyTops;
        private final Long2IntMap[] belowTops;
        private final Long2IntMap[] belowBottoms;
        /** shared with the owning generator's built-cube counter */
        private final AtomicLong builtCubes;

        private final boolean exactSky;

        LevelWorker(ServerLevel level, LayeredChunkGenerator generator, boolean decorate,
                Mc3Config config, AtomicLong builtCubes) {
            this.builtCubes = builtCubes;
            this.exactSky = config.farLodExactSky;
            this.generator = generator;
            this.decorate = decorate;
            this.randomState = level.getChunkSource().randomState();
            this.skylit = level.dimensionType().hasSkyLight();
            this.minCubeY = level.getMinSectionY();
            this.maxCubeY = level.getMaxSectionY();
            // Clamped to 1..6 cubes; for example, a configured 10 becomes 6 and 0 becomes 1.
            this.depthCubes = Math.clamp(config.farLodSurfaceDepthCubes, 1, 6);
            this.primaryIndex = generator.primaryLayerIndex();
            List<Layer> layers = generator.layers();
            Layer primary = layers.get(primaryIndex);
            IntArrayList sky = new IntArrayList();
            IntArrayList below = new IntArrayList();
            // A layer counts as sky only if it lies entirely above the primary, and as below only
            // if it lies entirely below it. A layer that overlaps the primary vertically goes in
            // neither list and never gets a band from the probe loops.
            for (int index = 0; index < layers.size(); index++) {
                if (index != primaryIndex && layers.get(index).minY() > primary.maxY()) {
                    sky.add(index);
                } else if (index != primaryIndex && layers.get(index).maxY() < primary.minY()) {
                    below.add(index);
                }
            }
            this.skyLayers = sky.toIntArray();
            this.belowLayers = below.toIntArray();
            this.belowTops = new Long2IntMap[belowLayers.length];
            this.belowBottoms = new Long2IntMap[belowLayers.length];
            for (int i = 0; i < belowLayers.length; i++) {
                belowTops[i] = newProbeMap();
                belowBottoms[i] = newProbeMap();
            }
            // Built from every layer, primary included, so cubeYs can reject a window that touches
            // no layer before doing any probing.
            this.contentMask = FarLodPlanner.contentMask(
                    layers.stream().mapToInt(Layer::minY).toArray(),
                    layers.stream().mapToInt(Layer::maxY).toArray());
            this.skyTops = new Long2IntMap[skyLayers.length];
            for (int i = 0; i < skyTops.length; i++) {
                skyTops[i] = newProbeMap();
            }
            this.inputs = farInputs(level, generator, decorate);
        }

        /** Lowest minimum Y among the sky layers above the primary layer,
         *  or {@code MAX_VALUE} when there is none. */
        int islandFloorY() {
            // Starts at MAX_VALUE, so with no sky layers the result stays MAX_VALUE.
            int floor = Integer.MAX_VALUE;
            for (int index : skyLayers) {
                floor = Math.min(floor, generator.layers().get(index).minY());
            }
            return floor;
        }

        private static Long2IntMap newProbeMap() {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            // MIN_VALUE is the "not cached" sentinel for get; a height actually equal to MIN_VALUE
            // would be probed again on every lookup.
            map.defaultReturnValue(Integer.MIN_VALUE);
            // Synchronized because every pool thread shares the same worker and its caches.
            return Long2IntMaps.synchronize(map);
        }

        private static PerCubeFullAssembly.Inputs farInputs(
                ServerLevel level, LayeredChunkGenerator generator, boolean decorate) {
            CubicStructureStartProvider structures = new CubicStructureStartProvider(
                    generator, level.registryAccess(),
                    level.getChunkSource().getGeneratorState(),
                    level.getServer().getStructureManager(), level.dimension());
            WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
            // The structure manager factory builds a fresh CubeStructureManager for each target
            // column and cube-Y window, all sharing the one structure start provider made above.
            return new PerCubeFullAssembly.Inputs(
                    level, generator, level.getChunkSource().randomState(), level.structureManager(),
                    BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                    PalettedContainerFactory.create(level.registryAccess()),
                    level.registryAccess(),
                    (targetColumn, windowMinCubeY, windowMaxCubeY) -> new CubeStructureManager(
                            level, worldOptions, null, structures, targetColumn,
                            windowMinCubeY, windowMaxCubeY),
                    position -> Optional.empty(),
                    level.dimensionType().hasSkyLight(), level::getGameTime,
                    decorate ? new PristineTerrainCache(DECORATED_CACHE_ENTRIES)
                            : PristineTerrainCache.farVariant(TERRAIN_CACHE_ENTRIES),
                    new PerCubeFullAssembly.DecorationGroupStash(),
                    DecorationStrategy.HALO,
                    new SkyCoverProfiles(1024));
        }

        List<VoxyIngestPayload> generate(ColumnRequest request) {
            List<LayeredChunkGenerator.GeneratedFullCube> cubes =
                    generateCubes(FarLodPlanner.unpackX(request.column()),
                            FarLodPlanner.unpackZ(request.column()), request);
            List<VoxyIngestPayload> payloads = new ArrayList<>(cubes.size());
            for (LayeredChunkGenerator.GeneratedFullCube cube : cubes) {
                // Sky light is encoded only in dimensions with sky light; otherwise it is sent as
                // absent regardless of what the cube holds.
                payloads.add(new VoxyIngestPayload(cube.position(),
                        StoredCube.encodeSection(cube.section()),
                        skylit ? light(cube.skyLight()) : CompactLightLayer.absent(),
                        light(cube.blockLight())));
            }
            return payloads;
        }

        /**
         * Column generation limited to a cube-Y window, with no near-view
         * exclusion. Only cubes that are not all air are returned.
         */
        List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(int cx, int cz,
                int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
            // The request built here has a zero centre and radii of -1, with the caller's cube-Y
            // window and cancellation supplier.
            return generateCubes(cx, cz, new ColumnRequest(FarLodPlanner.pack(cx, cz),
                    0, 0, 0, 0, -1, -1, cancelled, minCubeY, maxCubeY));
        }

        private List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int cx, int cz, ColumnRequest request) {
            // The cache size is checked once per column, before probing. When the total goes over
            // the ceiling, every cache is emptied and entries are recomputed on demand.
            if (probes() > MAX_PROBE_ENTRIES) {
                clearProbes();
            }
            IntArrayList ys = cubeYs(cx, cz, request);
            // A column with no wanted Ys, or one cancelled while its Ys were being planned,
            // returns without assembling anything.
            if (ys.isEmpty() || request.cancelled().getAsBoolean()) {
                return List.of();
            }
            TeleportCatchupTrace.noteWork("farlod-col", cx, cz);
            int[] cubeYs = ys.toIntArray();
            List<LayeredChunkGenerator.GeneratedFullCube> generated;
            if (decorate) {
                generated = new ArrayList<>(cubeYs.length);
                // cubeYs are ordered nearest to the centre first, so if cancellation stops this
                // loop early, the nearest cubes are the ones already built and they are kept.
                for (int cubeY : cubeYs) {
                    if (request.cancelled().getAsBoolean()) {
                        break;
                    }
                    generated.add(PerCubeFullAssembly.generate(inputs, CubePos.of(cx, cubeY, cz)));
                }
            } else {
                // The terrain-only path builds the whole column in one call and gets the
                // cancellation supplier and the exactSky flag passed through.
                generated = PerCubeFullAssembly.terrainOnlyColumn(inputs, cx, cz, cubeYs,
                        request.cancelled(), exactSky);
            }
            // Counts every assembled cube, including all-air ones, before the filter below removes
            // them from the result.
            builtCubes.addAndGet(generated.size());
            List<LayeredChunkGenerator.GeneratedFullCube> content = new ArrayList<>(generated.size());
            for (LayeredChunkGenerator.GeneratedFullCube cube : generated) {
                if (!cube.section().hasOnlyAir()) {
                    content.add(cube);
                }
            }
            return content;
        }

        private IntArrayList cubeYs(int cx, int cz, ColumnRequest request) {
            // Intersects the request window with the level's section range; for example, a level
            // of -4..19 and a request of 10..MAX_VALUE gives 10..19.
            int lo = Math.max(minCubeY, request.minCubeY());
            int hi = Math.min(maxCubeY, request.maxCubeY());
            if (lo > hi) {
                return new IntArrayList();
            }
            if (!FarLodPlanner.maskIntersects(contentMask, lo, hi)) {
                // no layer overlaps the requested window
                return new IntArrayList();
            }
            List<FarLodPlanner.CubeRange> ranges =
                    new ArrayList<>(1 + skyLayers.length + 2 * belowLayers.length);
            Layer primary = generator.layers().get(primaryIndex);
            // The primary band is only probed when the primary layer's cube extent overlaps the
            // window, which avoids five height samples for windows outside it.
            if (FarLodPlanner.maskIntersects(layerMask(primary), lo, hi)) {
                int surfaceTop = probe(surfaceTops, primaryIndex,
                        Heightmap.Types.WORLD_SURFACE, cx, cz);
                int floorTop = probe(floorTops, primaryIndex,
                        Heightmap.Types.OCEAN_FLOOR, cx, cz);
                // lowest ocean floor among the four direct neighbours
                int lowestNeighbourFloor = Math.min(
                        Math.min(probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR,
                                cx - 1, cz), probe(floorTops, primaryIndex,
                                Heightmap.Types.OCEAN_FLOOR, cx + 1, cz)),
                        Math.min(probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR,
                                cx, cz - 1), probe(floorTops, primaryIndex,
                                Heightmap.Types.OCEAN_FLOOR, cx, cz + 1)));
                // The value after depthCubes is 2 when decorating and 1 otherwise; lo and hi clip
                // the band to the window.
                ranges.add(FarLodPlanner.surfaceBand(surfaceTop, floorTop,
                        lowestNeighbourFloor, primary.minY(), depthCubes,
                        decorate ? 2 : 1, lo, hi));
            }
            for (int i = 0; i < skyLayers.length; i++) {
                Layer layer = generator.layers().get(skyLayers[i]);
                if (!FarLodPlanner.maskIntersects(layerMask(layer), lo, hi)) {
                    continue;
                }
                // hull over the column and its four direct neighbours
                FarLodPlanner.CubeRange hull = FarLodPlanner.CubeRange.EMPTY;
                // The hull of the bands of the column and its four direct neighbours can only
                // widen this column's range; it is never narrower than its own band.
                for (int[] offset : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int top = probe(skyTops[i], skyLayers[i], Heightmap.Types.WORLD_SURFACE,
                            cx + offset[0], cz + offset[1]);
                    hull = hull.hull(FarLodPlanner.skyBand(top, layer.minY(),
                            layer.maxY(), layer.nativeHeight(), lo, hi));
                }
                ranges.add(hull);
            }
            // layers below the primary: surface band plus ceiling band, over
            // the column and its four direct neighbours
            for (int i = 0; i < belowLayers.length; i++) {
                Layer layer = generator.layers().get(belowLayers[i]);
                if (!FarLodPlanner.maskIntersects(layerMask(layer), lo, hi)) {
                    continue;
                }
                FarLodPlanner.CubeRange hull = FarLodPlanner.CubeRange.EMPTY;
                for (int[] offset : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int x = cx + offset[0];
                    int z = cz + offset[1];
                    int top = probe(belowTops[i], belowLayers[i], Heightmap.Types.WORLD_SURFACE, x, z);
                    // For below layers the band height is depthCubes * 16 rather than the layer's
                    // native height; for example, depth 3 gives 48.
                    hull = hull.hull(FarLodPlanner.skyBand(top, layer.minY(),
                            layer.maxY(), depthCubes * 16, lo, hi));
                    long key = FarLodPlanner.pack(x, z);
                    // Bottoms are cached inline like probe does, using the same MIN_VALUE
                    // sentinel, but are sampled with layerNoiseBottom.
                    int bottom = belowBottoms[i].get(key);
                    if (bottom == Integer.MIN_VALUE) {
                        bottom = generator.layerNoiseBottom(belowLayers[i],
                                x * 16 + 8, z * 16 + 8, randomState);
                        belowBottoms[i].put(key, bottom);
                    }
                    hull = hull.hull(FarLodPlanner.ceilingBand(bottom, layer.minY(),
                            layer.maxY(), depthCubes, lo, hi));
                }
                ranges.add(hull);
            }
            // extra cubes contributed by the registered providers
            for (FarLodWonders wonders : FarLodWonders.PROVIDERS) {
                // Every registered provider may add cubes for this column; they are added through
                // addExtraCubes together with lo and hi.
                FarLodPlanner.addExtraCubes(ranges,
                        wonders.extraCubes(inputs.level(), cx, cz), lo, hi);
            }
            // collect every Y outside the request's near view
            int centreCubeX = request.centreCubeX();
            int centreCubeY = request.centreCubeY();
            int centreCubeZ = request.centreCubeZ();
            int radiusY = request.verticalRadius();
            // A TreeSet removes duplicates where ranges overlap and keeps the Ys sorted; for
            // example, ranges 3..5 and 4..7 give 3, 4, 5, 6 and 7 once each.
            TreeSet<Integer> ordered = new TreeSet<>();
            for (FarLodPlanner.CubeRange range : ranges) {
                for (int y = range.minY(); y <= range.maxY(); y++) {
                    // Ys inside the request's near view are skipped and never generated here.
                    if (!FarLodPlanner.insideNearView(cx, y, cz,
                            centreCubeX, centreCubeY, centreCubeZ,
                            request.horizontalRadius(), radiusY)) {
                        ordered.add(y);
                    }
                }
            }
            // nearest to the centre cube Y first
            return new IntArrayList(FarLodPlanner.nearestFirst(
                    ordered.stream().mapToInt(Integer::intValue).toArray(), centreCubeY));
        }

        /** The layer's vertical extent in cubes, as a single-range mask. */
        private static FarLodPlanner.CubeRange[] layerMask(Layer layer) {
            // Converts the layer's block extent to a single cube range with cubeOf, in the form
            // maskIntersects takes.
            return new FarLodPlanner.CubeRange[] {new FarLodPlanner.CubeRange(
                    FarLodPlanner.cubeOf(layer.minY()), FarLodPlanner.cubeOf(layer.maxY()))};
        }

        /**
         * Returns the cached top for this column if there is one. Otherwise it samples the layer's
         * noise top at the chunk's centre block (cx * 16 + 8, cz * 16 + 8) and stores it. Two
         * threads may both miss and compute the same value, and the later put simply overwrites
         * the earlier one.
         */
        private int probe(Long2IntMap cache, int layerIndex, Heightmap.Types type, int cx, int cz) {
            long key = FarLodPlanner.pack(cx, cz);
            int cached = cache.get(key);
            if (cached != Integer.MIN_VALUE) {
                return cached;
            }
            int top = generator.layerNoiseTop(layerIndex, cx * 16 + 8, cz * 16 + 8,
                    type, randomState);
            cache.put(key, top);
            return top;
        }

        private int probes() {
            // The total is read without locking across the maps, so under concurrent probing it is
            // only an approximate size.
            int total = surfaceTops.size() + floorTops.size();
            for (Long2IntMap sky : skyTops) {
                total += sky.size();
            }
            for (int i = 0; i < belowTops.length; i++) {
                total += belowTops[i].size() + belowBottoms[i].size();
            }
            return total;
        }

        private void clearProbes() {
            // Each map is cleared separately, so a concurrent probe can refill one map while
            // others are still being cleared; the cleared entries are simply computed again when
            // needed.
            surfaceTops.clear();
            floorTops.clear();
            for (Long2IntMap sky : skyTops) {
                sky.clear();
            }
            for (int i = 0; i < belowTops.length; i++) {
                belowTops[i].clear();
                belowBottoms[i].clear();
            }
        }

        private static CompactLightLayer light(byte @Nullable [] data) {
            // A null array gives an absent layer; otherwise the bytes are copied before wrapping,
            // so the payload does not share the generated cube's array.
            return data == null ? CompactLightLayer.absent()
                    : CompactLightLayer.from(new DataLayer(data.clone()));
        }
    }
}
