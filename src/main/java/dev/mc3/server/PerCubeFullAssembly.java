package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles full cubes from pristine terrain, three-by-three group decoration and solved light.
 *
 * <p>Terrain is the pristine section shared through the terrain cache. Decoration runs once per group
 * and is narrowed to the requested row, with block entities and scheduled ticks stored cube-local.
 */
final class PerCubeFullAssembly {
    /** Warns once that harvested entities were dropped, since cube storage cannot persist them. */
    private static final AtomicBoolean WARNED_DROPPED_ENTITIES = new AtomicBoolean();

    /** Terrain wait accumulated by {@code pristineSection} on the current thread during one traced
     *  generation; reset at the start of each traced generation. */
    private static final ThreadLocal<Long> TERRAIN_WAIT_NANOS = ThreadLocal.withInitial(() -> 0L);

    private PerCubeFullAssembly() { }

    /** Looks up a resident cube, if one is loaded. */
    @FunctionalInterface interface ResidentSource {
        Optional<ResidentCube> resident(CubePos position);
    }

    /**
     * Everything one generation needs from its owner, grouped so the per-request assembly is a plain
     * function of {@code (Inputs, CubePos)}.
     */
    record Inputs(
        /** The destination level, when known. */ @Nullable ServerLevel level,
        LayeredChunkGenerator generator,
        RandomState randomState,
        StructureManager carverStructures,
        long biomeZoomSeed,
        long worldSeed,
        PalettedContainerFactory containerFactory,
        RegistryAccess registries,
        CubeDecorationKernel.StructureManagerFactory structureManagers,
        ResidentSource residents,
        boolean skylit,
        LongSupplier gameTime,
        PristineTerrainCache terrainCache,
        DecorationGroupStash decorationGroups,
        DecorationStrategy decorationStrategy,
        @Nullable SkyCoverProfiles skyCoverProfiles) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(randomState, "randomState");
            Objects.requireNonNull(carverStructures, "carverStructures");
            Objects.requireNonNull(containerFactory, "containerFactory");
            Objects.requireNonNull(registries, "registries");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(residents, "residents");
            Objects.requireNonNull(gameTime, "gameTime");
            Objects.requireNonNull(terrainCache, "terrainCache");
            Objects.requireNonNull(decorationGroups, "decorationGroups");
            Objects.requireNonNull(decorationStrategy, "decorationStrategy");
        }
    }

    /** Generates one full cube as a non-urgent request. */
    static LayeredChunkGenerator.GeneratedFullCube generate(final Inputs inputs, final CubePos position) {
        return generate(inputs, position, false);
    }

    /** Generates one full cube; urgent requests always prefetch the decoration window first. */
    static LayeredChunkGenerator.GeneratedFullCube generate(final Inputs inputs,
                                                            final CubePos position,
                                                            final boolean urgent) {
        Objects.requireNonNull(position, "position");
        if (!TeleportCatchupTrace.enabled()) return generateTraced(inputs, position, urgent);
        final String previous = TeleportCatchupTrace.beginOrigin(
            (TeleportCatchupTrace.isShell(position) ? "asm-shell" : "asm-nonshell") + (urgent ? "-u" : ""));
        try {
            TeleportCatchupTrace.noteWork("asmcube:" + TeleportCatchupTrace.origin(),
                position.x(), position.z());
            return generateTraced(inputs, position, urgent);
        } finally {
            TeleportCatchupTrace.endOrigin(previous);
        }
    }

    private static LayeredChunkGenerator.GeneratedFullCube generateTraced(final Inputs inputs,
                                                                          final CubePos position,
                                                                          final boolean urgent) {
        final long tp = Mc3Profiling.begin();
        long t0 = 0L;
        int prefetched = 0;
        if (TeleportCatchupTrace.enabled()) {
            t0 = System.nanoTime();
            // The per-thread terrain wait is reset so onGenerated reports only the wait of this
            // generation.
            TERRAIN_WAIT_NANOS.set(0L);
        }
        // The layer check skips prefetch for gap cubes, which need no decoration.
        if ((urgent || BACKGROUND_WINDOW_PREFETCH)
                && !inputs.generator().layerIndicesForCube(position).isEmpty()
                // Urgent requests always dispatch; background touches dispatch only on the first
                // touch of their group (DecorationGroupStash.markPrefetched).
                && (urgent || backgroundWindowFirstTouch(inputs, position))) {
            // Warm the decoration read halo concurrently so the decoration below joins shared terrain
            // futures instead of generating each neighbouring section serially.
            final DecorationStrategy strategy = inputs.decorationStrategy();
            prefetched = prefetchWindow(inputs,
                new ChunkPos(position.x(), position.z()),
                DecorationStrategy.tileAnchor(new ChunkPos(position.x(), position.z())),
                strategy.decorationMinCubeY(position.y()),
                strategy.decorationMaxCubeY(position.y()),
                false, urgent ? 0 : 1);
        }
        // Stage stamps stay 0 when tracing is off so no clock reads are spent on them.
        final long t1 = t0 == 0L ? 0L : System.nanoTime();
        // One memo per request: sky light and decoration read the same sections without going back
        // to the shared cache.
        final CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        final List<Integer> layerIndices = inputs.generator().layerIndicesForCube(position);
        // Sky light is derived before the gap check because gap cubes carry sky light too.
        final byte[] sky = skyLight(inputs, terrain, position);
        final long t2 = t0 == 0L ? 0L : System.nanoTime();

        // Gap: no layer owns this cube, so the generator's empty gap becomes a FULL cube directly.
        if (layerIndices.isEmpty()) {
            final LayeredChunkGenerator.GeneratedFullCube gap = gapFullCube(inputs, position, terrain, sky);
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_FULL_CUBE, tp, 1, null);
            return gap;
        }

        final CubeDecorationKernel kernel = kernel(inputs, terrain);
        final ChunkPos column = new ChunkPos(position.x(), position.z());
        final CubeDecorationKernel.DecoratedCubeSpan span = decorateSpan(inputs, kernel, position, column);
        final long t3 = t0 == 0L ? 0L : System.nanoTime();

        // The group span covers every decoration row; memberSpan narrows entities and ticks to
        // this cube's row before assembly.
        final LayeredChunkGenerator.GeneratedFullCube assembled = assembleFullCube(inputs, position,
            memberSpan(span, position), sky, layerIndices);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_FULL_CUBE, tp, 1, null);
        if (t0 != 0L) {
            TeleportCatchupTrace.noteStages(position,
                t1 - t0, t2 - t1, t3 - t2, System.nanoTime() - t3);
            TeleportCatchupTrace.onGenerated(
                position, TERRAIN_WAIT_NANOS.get(), prefetched, System.nanoTime() - t0);
        }
        return assembled;
    }

    /**
     * Whether non-urgent generation also prefetches the decoration window, once per group
     * ({@link DecorationGroupStash#markPrefetched}). Off unless {@code mc3.backgroundWindowPrefetch}
     * is {@code true}.
     */
    private static final boolean BACKGROUND_WINDOW_PREFETCH =
        "true".equalsIgnoreCase(System.getProperty("mc3.backgroundWindowPrefetch"));

    private static boolean backgroundWindowFirstTouch(final Inputs inputs, final CubePos position) {
        final DecorationStrategy strategy = inputs.decorationStrategy();
        return inputs.decorationGroups().markPrefetched(new DecorationGroupStash.GroupKey(
            DecorationStrategy.tileAnchor(new ChunkPos(position.x(), position.z())),
            strategy.decorationMinCubeY(position.y())));
    }

    /**
     * Terrain-only payloads for one column's cube rows: pristine terrain with optional far wonders
     * painted, sky light when skylit, and no decoration. Stops early once {@code cancelled} reports true.
     */
    static List<LayeredChunkGenerator.GeneratedFullCube> terrainOnlyColumn(final Inputs inputs, final int chunkX,
            final int chunkZ, final int[] cubeYs, final BooleanSupplier cancelled) {
        return terrainOnlyColumn(inputs, chunkX, chunkZ, cubeYs, cancelled, true);
    }

    static List<LayeredChunkGenerator.GeneratedFullCube> terrainOnlyColumn(final Inputs inputs, final int chunkX,
            final int chunkZ, final int[] cubeYs, final BooleanSupplier cancelled,
            final boolean exactSky) {
        // Without exact sky, the sky derivation only looks up to the highest requested row.
        int skyMaxCubeY = CubePos.MAX_CUBE_COORDINATE;
        if (!exactSky) {
            skyMaxCubeY = Integer.MIN_VALUE;
            for (final int cubeY : cubeYs) skyMaxCubeY = Math.max(skyMaxCubeY, cubeY);
        }
        final CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        List<LayeredChunkGenerator.GeneratedFullCube> results = new ArrayList<>(cubeYs.length);
        for (final int cubeY : cubeYs) {
            // Cancellation is checked between rows, so a cancelled call returns the rows already
            // built, in request order.
            if (cancelled.getAsBoolean()) break;
            final CubePos position = CubePos.of(chunkX, cubeY, chunkZ);
            final List<Integer> layerIndices = inputs.generator().layerIndicesForCube(position);
            final byte[] sky = skyLight(inputs, terrain, position, skyMaxCubeY);
            if (layerIndices.isEmpty()) {
                results.add(gapFullCube(inputs, position, terrain, sky));
            } else {
                final int firstLayerIndex = layerIndices.getFirst();
                final LevelChunkSection pristine = terrain.section(chunkX, chunkZ, cubeY);
                final LevelChunkSection wondered = paintWonders(inputs, chunkX, cubeY, chunkZ,
                    pristine);
                results.add(new LayeredChunkGenerator.GeneratedFullCube(position, firstLayerIndex,
                    wondered, ShortList.of(), sky, CubeGenerationLight.emptyBlockLight(),
                    List.of(), List.of(), List.of(), ChunkStatus.CARVERS));
            }
        }
        return results;
    }

    /**
     * Runs the far-wonder providers over a pristine section in {@link FarLodWonders#PROVIDERS} order.
     * The section is copied before the first provider that may paint; when no provider paints, the
     * pristine instance is returned unchanged.
     */
    private static LevelChunkSection paintWonders(final Inputs inputs, final int chunkX, final int cubeY,
            final int chunkZ, final LevelChunkSection pristine) {
        LevelChunkSection wondered = pristine;
        boolean paintedAny = false;
        for (final FarLodWonders wonders : FarLodWonders.PROVIDERS) {
            if (!wonders.mayPaint(inputs.level(), chunkX, cubeY, chunkZ)) continue;
            // Only the first painting provider copies the section, so the pristine cached instance
            // is never painted; later providers paint into that copy.
            final LevelChunkSection target = paintedAny ? wondered : wondered.copy();
            // A provider that reports no paint leaves its unused copy behind and the next painter
            // copies again.
            if (wonders.paint(inputs.level(), chunkX, cubeY, chunkZ, target)) {
                wondered = target;
                paintedAny = true;
            }
        }
        return wondered;
    }

    /**
     * Prewarm-only: queue terrain for one cube's decoration window, including its own column, without
     * generating the cube itself. Returns the number of batches queued.
     */
    static int prewarm(final Inputs inputs, final CubePos position) {
        final ChunkPos target = new ChunkPos(position.x(), position.z());
        final DecorationStrategy strategy = inputs.decorationStrategy();
        return prefetchWindow(inputs, target, DecorationStrategy.tileAnchor(target),
            strategy.decorationMinCubeY(position.y()), strategy.decorationMaxCubeY(position.y()),
            true);
    }

    /**
     * Assembles every member of one 3x3 decoration group with the same terrain and decoration pass used
     * for a single cube. Requires the {@code BATCH_GROUP} decoration strategy.
     */
    static Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> generateGroup(
        final Inputs inputs, final CubePos anyMember) {
        return generateGroup(inputs, anyMember, false);
    }

    static Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> generateGroup(
        final Inputs inputs, final CubePos anyMember, final boolean urgent) {
        Objects.requireNonNull(anyMember, "anyMember");
        final DecorationStrategy strategy = inputs.decorationStrategy();
        // Only BATCH_GROUP has a group layout that fits the 3x3 member loop below.
        if (strategy != DecorationStrategy.BATCH_GROUP) {
            throw new IllegalStateException("generateGroup requires the BATCH_GROUP decoration strategy, not " + strategy);
        }
        final int minCubeY = strategy.decorationMinCubeY(anyMember.y());
        final int maxCubeY = strategy.decorationMaxCubeY(anyMember.y());
        final ChunkPos anchor = DecorationStrategy.tileAnchor(
            new ChunkPos(anyMember.x(), anyMember.z()));
        final List<ChunkPos> groupColumns = tileColumns(anchor);
        if (urgent) {
            prefetchWindow(inputs, new ChunkPos(anyMember.x(), anyMember.z()), anchor,
                minCubeY, maxCubeY, false);
        }
        final CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        final CubeDecorationKernel kernel = kernel(inputs, terrain);
        final Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans =
            decorationPass(inputs, kernel, anchor, groupColumns, minCubeY, maxCubeY);
        final Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> results = new LinkedHashMap<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            for (final ChunkPos column : groupColumns) {
                // Out-of-bounds rows at the world's vertical edge are left out of the result map
                // rather than failing.
                if (!CubePos.isInBounds(column.x(), cubeY, column.z())) continue;
                final CubePos member = CubePos.of(column.x(), cubeY, column.z());
                final List<Integer> layerIndices = inputs.generator().layerIndicesForCube(member);
                final byte[] sky = skyLight(inputs, terrain, member);
                if (layerIndices.isEmpty()) {
                    results.put(member, gapFullCube(inputs, member, terrain, sky));
                    continue;
                }
                final CubeDecorationKernel.DecoratedCubeSpan span =
                    Objects.requireNonNull(spans.get(column),
                        "Group decoration missed member column " + column);
                results.put(member, assembleFullCube(inputs, member, memberSpan(span, member),
                    sky, layerIndices));
            }
        }
        return results;
    }

    /**
     * A terrain source that memoises pristine sections by section position for the lifetime of the
     * returned source.
     */
    private static CubeWorldGenRegion.TerrainSource memorisedTerrain(final Inputs inputs) {
        final Long2ObjectOpenHashMap<LevelChunkSection> memo = new Long2ObjectOpenHashMap<>();
        // The memo is a plain hash map without locking, so each returned source is meant for one
        // thread.
        return (chunkX, chunkZ, sectionY) ->
            memo.computeIfAbsent(pack(chunkX, sectionY, chunkZ),
                key -> pristineSection(inputs, chunkX, chunkZ, sectionY));
    }

    /**
     * The cube's sky light, derived from pristine sections above and below it; null when the dimension
     * has no sky. Throws when the exposure band cannot be completed.
     */
    private static byte @Nullable [] skyLight(final Inputs inputs,
                                              final CubeWorldGenRegion.TerrainSource terrain,
                                              final CubePos position) {
        return skyLight(inputs, terrain, position, CubePos.MAX_CUBE_COORDINATE);
    }

    private static byte @Nullable [] skyLight(final Inputs inputs,
                                              final CubeWorldGenRegion.TerrainSource terrain,
                                              final CubePos position,
                                              final int maxCubeY) {
        if (!inputs.skylit()) return null;
        final long st = Mc3Profiling.begin();
        // The bound is raised to at least the cube's own row, so a lower requested maximum never
        // cuts off the cube itself.
        final byte[] sky = CubeGenerationLight.deriveSkyLight(position, Math.max(maxCubeY, position.y()),
            band -> terrain.section(position.x(), position.z(), position.y() + band),
            inputs.skyCoverProfiles(),
            depth -> terrain.section(position.x(), position.z(), position.y() - depth))
            .orElseThrow(() -> new IllegalStateException(
                "Sky exposure band is incomplete for " + position + "; retrying"));
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_DERIVE, st, 1, null);
        return sky;
    }

    /**
     * The generator's empty gap section as a FULL cube, with empty block light and no block entities
     * or ticks.
     */
    private static LayeredChunkGenerator.GeneratedFullCube gapFullCube(final Inputs inputs,
                                                                       final CubePos position,
                                                                       final CubeWorldGenRegion.TerrainSource terrain,
                                                                       final byte @Nullable [] sky) {
        final LevelChunkSection gap = inputs.generator().emptyFullGap(position, inputs.randomState()).section();
        // Layer index -1 marks a gap cube owned by no layer.
        return new LayeredChunkGenerator.GeneratedFullCube(position, -1, gap, ShortList.of(),
            sky, CubeGenerationLight.emptyBlockLight(), List.of(), List.of(), List.of(), ChunkStatus.FULL);
    }

    /**
     * Narrows a span covering several rows to one member row. Sections and post-processing are shared
     * and kept whole; block entities, ticks and entities are filtered to the member's row.
     */
    private static CubeDecorationKernel.DecoratedCubeSpan memberSpan(
        final CubeDecorationKernel.DecoratedCubeSpan span, final CubePos member) {
        // A span already narrowed to this row is returned as is, without copying.
        if (span.minCubeY() == member.y() && span.maxCubeY() == member.y()) return span;
        final int cubeY = member.y();
        return new CubeDecorationKernel.DecoratedCubeSpan(
            span.column(), cubeY, cubeY, span.sections(), span.windowSections(),
            filterPerCube(span.blockEntities(), cubeY),
            filterPerCube(span.blockEntityNbts(), cubeY),
            span.blockTicks().stream().filter(tick -> tick.pos().getY() >> 4 == cubeY).toList(),
            span.fluidTicks().stream().filter(tick -> tick.pos().getY() >> 4 == cubeY).toList(),
            span.entities().stream().filter(entity -> entity.blockPosition().getY() >> 4 == cubeY).toList(),
            span.postProcessing(), span.swallowedWrites(), span.sectionCopies());
    }

    private static <T> Map<BlockPos, T> filterPerCube(final Map<BlockPos, T> spanWide, final int cubeY) {
        // An empty map is returned as is; otherwise the result is a fresh map in the span's
        // iteration order.
        if (spanWide.isEmpty()) return spanWide;
        final Map<BlockPos, T> result = new LinkedHashMap<>();
        spanWide.forEach((pos, value) -> {
            if (pos.getY() >> 4 == cubeY) result.put(pos, value);
        });
        return result;
    }

    private static LayeredChunkGenerator.GeneratedFullCube assembleFullCube(
        final Inputs inputs, final CubePos position,
        final CubeDecorationKernel.DecoratedCubeSpan span,
        final byte @Nullable [] sky, final List<Integer> layerIndices) {
        // Dropped writes are logged but do not fail assembly; the cube is stored without them.
        if (!span.swallowedWrites().isEmpty()) {
            Mc3.LOGGER.warn("Per-cube decoration of {} dropped {} out-of-window writes (first at {}): "
                + "a feature outreached its vertical origin halo",
                position, span.swallowedWrites().size(), span.swallowedWrites().getFirst().pos());
        }
        // The span must carry a section at the cube's own row; without it assembly cannot proceed.
        final LevelChunkSection decorated = Objects.requireNonNull(
            span.sections().get(position.y()),
            "Decoration pass did not harvest its target cube " + position);
        final long st = Mc3Profiling.begin();
        final byte[] blockLight = CubeGenerationLight.solveBlockLight(position, decorated,
            neighbourLight(inputs, position));
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_BLOCK_SOLVE, st, 1, null);
        // Read once so every tick in this cube is scheduled against the same game time.
        final long gameTime = inputs.gameTime().getAsLong();
        final long pt = Mc3Profiling.begin();
        final LayeredChunkGenerator.GeneratedFullCube payload = new LayeredChunkGenerator.GeneratedFullCube(
            position, layerIndices.getFirst(),
            decorated, postProcessing(span.postProcessing().get(position.y())),
            sky, blockLight,
            blockEntities(span, inputs.registries()),
            storedTicks(span.blockTicks(), gameTime, BuiltInRegistries.BLOCK::getKey),
            storedTicks(span.fluidTicks(), gameTime, BuiltInRegistries.FLUID::getKey),
            ChunkStatus.FULL);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_PAYLOAD_BUILD, pt, 1, null);
        return payload;
    }

    /**
     * A {@link CubeDecorationKernel} reading through the given terrain source and sharing the terrain
     * cache's heightmap memo.
     */
    private static CubeDecorationKernel kernel(final Inputs inputs,
                                               final CubeWorldGenRegion.TerrainSource terrain) {
        return new CubeDecorationKernel(inputs.generator(), inputs.registries(), terrain,
            inputs.structureManagers(), inputs.randomState(), inputs.worldSeed(),
            inputs.containerFactory(), inputs.level()).sharingHeightmaps(inputs.terrainCache().heightmapMemo());
    }

    /**
     * Section keys for every row of the terrain batch that contains {@code sectionY}. The batch
     * layout itself is owned by {@link LayeredChunkGenerator}.
     */
    private static long[] terrainBatchKeys(final int chunkX, final int sectionY, final int chunkZ) {
        // All rows of the batch are keyed so the cache can register every section one batch
        // generation produces.
        final int base = LayeredChunkGenerator.terrainBatchMinCubeY(sectionY);
        final long[] keys = new long[LayeredChunkGenerator.terrainBatchRows(base)];
        for (int row = 0; row < keys.length; row++) keys[row] = pack(chunkX, base + row, chunkZ);
        return keys;
    }

    private static LevelChunkSection pristineSection(final Inputs inputs,
                                                     final int chunkX, final int chunkZ, final int sectionY) {
        // Trace only: time the terrain wait so it can be told apart from decoration work.
        final long tt = TeleportCatchupTrace.enabled() ? System.nanoTime() : 0L;
        final LevelChunkSection section = inputs.terrainCache().sectionBatch(pack(chunkX, sectionY, chunkZ),
            terrainBatchKeys(chunkX, sectionY, chunkZ), batchStarter(inputs, chunkX, chunkZ, sectionY));
        if (tt != 0L) {
            final long d = System.nanoTime() - tt;
            TERRAIN_WAIT_NANOS.set(TERRAIN_WAIT_NANOS.get() + d);
            TeleportCatchupTrace.noteTerrainWait(chunkX, chunkZ, sectionY, d, PristineTerrainCache.STARTED_HERE.get());
        }
        return section;
    }

    /** The pristine section of one cube, for replay outside the decoration path. */
    static LevelChunkSection pristineSectionForReplay(final Inputs inputs, final CubePos position) {
        return pristineSection(inputs, position.x(), position.z(), position.y());
    }

    /**
     * Starts generation of the terrain batch covering {@code sectionY}, carved but undecorated, and
     * yields its sections in row order.
     */
    private static Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter(
            final Inputs inputs,
            final int chunkX, final int chunkZ, final int sectionY) {
        return () -> {
            final long traceStarted = TeleportCatchupTrace.batchStamp();
            final String traceOrigin = traceStarted == 0L ? "" : TeleportCatchupTrace.origin();
            return inputs.generator().fillCubeBatchThroughCarvers(Blender.empty(), inputs.randomState(),
                inputs.carverStructures(), CubePos.of(chunkX, sectionY, chunkZ),
                inputs.biomeZoomSeed(), inputs.worldSeed(), inputs.terrainCache().isFarVariant()).thenApply(cubes -> {
                    TeleportCatchupTrace.noteBatchDone(chunkX, chunkZ, sectionY, traceStarted, traceOrigin);
                    // The bench observes whole terrain batches only while regeneration rounds are active.
                    if (NearBench.regenRounds() > 0) NearBench.observeTerrain(cubes);
                    final List<LevelChunkSection> sections = new ArrayList<>(cubes.size());
                    for (final LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
                        sections.add(cube.section());
                    }
                    return sections;
                });
        };
    }

    /**
     * Queues terrain batches for the columns around {@code anchor}, nearest to {@code target} first,
     * covering the decoration rows plus a two-row halo. The target's own column is skipped unless
     * {@code includeTarget}. Returns the number of batches queued.
     */
    static int prefetchWindow(final Inputs inputs,
                                      final ChunkPos target, final ChunkPos anchor,
                                      final int minCubeY, final int maxCubeY,
                                      final boolean includeTarget) {
        return prefetchWindow(inputs, target, anchor, minCubeY, maxCubeY, includeTarget, 0);
    }

    static int prefetchWindow(final Inputs inputs,
                                      final ChunkPos target, final ChunkPos anchor,
                                      final int minCubeY, final int maxCubeY,
                                      final boolean includeTarget,
                                      final int lane) {
        final Executor executor = inputs.terrainCache().prefetchExecutor();
        // No prefetch executor means prefetch is off; nothing is queued and 0 is returned.
        if (executor == null) return 0;
        final int verticalRadius = 2;
        // A two-row vertical halo around the decoration rows, clamped to the cube row range
        // -1,875,000 to 1,874,999.
        final int minY = Math.max(CubePos.MIN_CUBE_COORDINATE, minCubeY - verticalRadius);
        final int maxY = Math.min(CubePos.MAX_CUBE_COORDINATE, maxCubeY + verticalRadius);
        final int minBatchY = LayeredChunkGenerator.terrainBatchMinCubeY(minY);
        final int maxBatchY = LayeredChunkGenerator.terrainBatchMinCubeY(maxY);
        final List<ChunkPos> columns = new ArrayList<>(24);
        // With the default radius 3 this scans a 7x7 block of 49 columns around the anchor; the
        // list's starting capacity is only a size hint.
        for (int dx = -PREFETCH_RADIUS; dx <= PREFETCH_RADIUS; dx++) {
            for (int dz = -PREFETCH_RADIUS; dz <= PREFETCH_RADIUS; dz++) {
                final int columnX = anchor.x() + dx;
                final int columnZ = anchor.z() + dz;
                if (!includeTarget && columnX == target.x() && columnZ == target.z()) continue;
                // Columns outside the same horizontal range are left out rather than clamped, so
                // at the world edge fewer than (2r+1)² columns are queued.
                if (columnX >= CubePos.MIN_CUBE_COORDINATE && columnX <= CubePos.MAX_CUBE_COORDINATE
                        && columnZ >= CubePos.MIN_CUBE_COORDINATE && columnZ <= CubePos.MAX_CUBE_COORDINATE) {
                    columns.add(new ChunkPos(columnX, columnZ));
                }
            }
        }
        // The sort key is the squared distance in long, so column offsets up to the world edge
        // cannot overflow int multiplication.
        columns.sort(Comparator.comparingLong(column ->
            (long) (column.x() - target.x()) * (column.x() - target.x())
                + (long) (column.z() - target.z()) * (column.z() - target.z())));

        int submitted = 0;
        int maxTerrainBatchY = maxBatchY;
        if (PREFETCH_ABOVE) {
            // Raises the above-window limit to the top section of every layer that owns a row in
            // the window, so the second pass covers terrain up to each layer's generation height.
            for (int cubeY = minY; cubeY <= maxY; cubeY++) {
                for (final int layerIndex : inputs.generator()
                        .layerIndicesForCube(CubePos.of(target.x(), cubeY, target.z()))) {
                    final Layer layer = inputs.generator().layers().get(layerIndex);
                    maxTerrainBatchY = Math.max(maxTerrainBatchY,
                        Math.floorDiv(layer.minY() + layer.generationHeight() - 1, 16));
                }
            }
            maxTerrainBatchY = Math.min(maxTerrainBatchY, CubePos.MAX_CUBE_COORDINATE);
        }
        // The above pass starts at the batch after the top window batch, so no batch is queued
        // twice by the two passes.
        final int firstAboveBatchY = maxBatchY
            + LayeredChunkGenerator.terrainBatchRows(maxBatchY);
        // The first pass queues the window itself; the optional second pass then queues the rows above
        // it, up to the top of the target column's layers.
        for (int pass = 0; pass < (PREFETCH_ABOVE ? 2 : 1); pass++) {
            for (final ChunkPos column : columns) {
                // The step is the batch height at each row, so every cubeY visited is a batch base
                // returned by terrainBatchMinCubeY.
                for (int cubeY = pass == 0 ? minBatchY : firstAboveBatchY;
                     cubeY <= (pass == 0 ? maxBatchY : maxTerrainBatchY);
                     cubeY += LayeredChunkGenerator.terrainBatchRows(cubeY)) {
                    final int batchY = cubeY;
                    final int cx = column.x();
                    final int cz = column.z();
                    final long batchAt = pack(cx, batchY, cz);
                    // Batches already cached are skipped, but they are still not counted; the
                    // return value counts only batches handed to the executor, including ones the
                    // executor then rejected.
                    if (inputs.terrainCache().containsSection(batchAt)) continue;
                    submitted++;
                    try {
                        executor.execute(prefetchTask(inputs, lane, batchAt, cx, batchY, cz));
                    }
                    catch (final RejectedExecutionException ignored) {
                        // Prefetch is only warm-up; the request path can generate the terrain itself.
                    }
                }
            }
        }
        return submitted;
    }

    /**
     * Whether window prefetch also warms the rows above the window and uses the wider lateral radius.
     * On unless {@code mc3.decoration.windowPrefetch} is {@code false}.
     */
    private static final boolean WINDOW_PREFETCH =
        Boolean.parseBoolean(System.getProperty("mc3.decoration.windowPrefetch", "true"));

    /** Whether window prefetch warms terrain above the decoration window. */
    private static final boolean PREFETCH_ABOVE = WINDOW_PREFETCH;

    static boolean windowPrefetchEnabled() {
        return WINDOW_PREFETCH;
    }

    /** Lateral prefetch radius in columns around the group anchor. */
    private static final int PREFETCH_RADIUS = WINDOW_PREFETCH ? 3 : 2;
    /** Concurrent background terrain prefetches. */
    private static final int BACKGROUND_PREFETCH_INFLIGHT = Math.max(1,
        Integer.getInteger("mc3.backgroundPrefetchInflight", 4));
    private static final Semaphore BACKGROUND_PREFETCH_PERMITS =
        new Semaphore(BACKGROUND_PREFETCH_INFLIGHT);

    /** Concurrent urgent terrain prefetches. */
    private static final int URGENT_PREFETCH_INFLIGHT = Math.max(2,
        Integer.getInteger("mc3.urgentPrefetchInflight", Runtime.getRuntime().availableProcessors()));
    /** Urgent prefetch tasks older than this are dropped. */
    private static final long PREFETCH_TTL_NANOS = Math.max(1L,
        Long.getLong("mc3.prefetchTtlMs", 2_000L)) * 1_000_000L;
    /** Urgent prefetch waits while at least this many terrain batches are in flight. */
    private static final int PREFETCH_IDLE_LIMIT = Math.max(1,
        Integer.getInteger("mc3.prefetchIdleLimit", Runtime.getRuntime().availableProcessors() - 1));
    private static final Semaphore URGENT_PREFETCH_PERMITS =
        new Semaphore(URGENT_PREFETCH_INFLIGHT);

    private static Runnable prefetchTask(final Inputs inputs, final int lane,
            final long batchAt, final int chunkX, final int batchY, final int chunkZ) {
        final long queuedAt = System.nanoTime();
        // The wrapped body is a PrefetchTask so a priority executor can run urgent (lane 0) ahead
        // of background (lane 1), and first-queued first within a lane.
        return new PrefetchTask(lane, new Runnable() {
            @Override public void run() {
                // Urgent tasks (lane 0) older than the TTL are dropped before doing any work; with
                // the default 2000 ms that is 2,000,000,000 ns after queueing.
                if (lane == 0 && System.nanoTime() - queuedAt > PREFETCH_TTL_NANOS) return;
                boolean permit = false;
                final Semaphore permits = lane > 0
                    ? BACKGROUND_PREFETCH_PERMITS : URGENT_PREFETCH_PERMITS;
                if (lane == 0) {
                    try {
                        // Urgent prefetch yields to terrain work already in flight, polling each
                        // millisecond, and still gives up if the TTL passes while it waits.
                        while (PristineTerrainCache.batchesInFlight() >= PREFETCH_IDLE_LIMIT) {
                            if (System.nanoTime() - queuedAt > PREFETCH_TTL_NANOS) return;
                            Thread.sleep(1L);
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    try {
                        // Urgent tasks block for a permit; background tasks below use tryAcquire
                        // so they never hold a pool thread.
                        permits.acquire();
                        permit = true;
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    // Background permits are only tried, never waited on, so background prefetch
                    // cannot fill the pool with blocked threads.
                    permit = BACKGROUND_PREFETCH_PERMITS.tryAcquire();
                    if (!permit) {
                        // Background work backs off and requeues itself instead of blocking a thread.
                        try {
                            Thread.sleep(2L);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // The requeued task keeps its lane, but the new PrefetchTask gets a later
                        // sequence number, so it sorts behind tasks of equal priority already
                        // queued.
                        final Executor executor = inputs.terrainCache().prefetchExecutor();
                        try {
                            executor.execute(prefetchTask(inputs, lane, batchAt, chunkX, batchY, chunkZ));
                        } catch (RejectedExecutionException ignored) {
                            // Warm-up is optional; the generator can still service the cube.
                        }
                        return;
                    }
                }
                boolean started = false;
                final String previousOrigin = TeleportCatchupTrace.beginOrigin(
                    "prefetch" + (lane > 0 ? "-bg" : ""));
                try {
                    // A started batch hands the permit to the cache, which releases it when done.
                    final Runnable release = permit ? permits::release : null;
                    started = inputs.terrainCache().prefetchBatch(
                        batchAt,
                        terrainBatchKeys(chunkX, batchY, chunkZ),
                        batchStarter(inputs, chunkX, chunkZ, batchY),
                        release);
                } catch (RuntimeException ignored) {
                    // The requesting generation can still call batchStarter itself.
                } finally {
                    TeleportCatchupTrace.endOrigin(previousOrigin);
                    // A permit is handed back here only when the cache did not start the batch, or
                    // prefetchBatch threw before taking it over; a started batch releases it
                    // through the callback.
                    if (permit && !started) permits.release();
                }
            }
        });
    }

    private static final AtomicLong PREFETCH_SEQUENCE = new AtomicLong();

    record PrefetchTask(int priority, long sequence, Runnable body)
            implements Runnable, Comparable<PrefetchTask> {
        PrefetchTask(int priority, Runnable body) {
            this(priority, PREFETCH_SEQUENCE.getAndIncrement(), body);
        }

        @Override public void run() {
            body.run();
        }

        /** Lower priority values first, then submission order. */
        @Override public int compareTo(PrefetchTask other) {
            final int byPriority = Integer.compare(priority, other.priority);
            if (byPriority != 0) return byPriority;
            return Long.compare(sequence, other.sequence);
        }
    }

    /**
     * Block light of resident neighbours by face; null where the neighbour is not resident. Built for
     * one solve and not cached.
     */
    private static CubeGenerationLight.NeighbourLight neighbourLight(final Inputs inputs,
                                                                     final CubePos position) {
        // Each face is looked up lazily when the solver asks; a missing or non-resident neighbour
        // yields null.
        return face -> neighbourPosition(position, face)
            .flatMap(inputs.residents()::resident).map(ResidentCube::blockLightSnapshot).orElse(null);
    }

    static Optional<CubePos> neighbourPosition(final CubePos position, final Direction face) {
        // tryOffset is empty past the world's bounds, so edge cubes report no neighbour on that
        // face.
        return position.tryOffset(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /**
     * Converts the harvested packed post-processing offsets to cube-local form; an empty list when
     * nothing was harvested.
     */
    private static ShortList postProcessing(final short @Nullable [] packed) {
        // A null or empty array both map to the shared empty list.
        if (packed == null || packed.length == 0) return ShortList.of();
        ShortList postProcessing = new ShortArrayList(packed.length);
        for (final short value : packed) {
            postProcessing.add(DeferredLayerSlices.cubeLocalPostProcessing(value));
        }
        return postProcessing;
    }

    /** The block state at an absolute position from the span's window sections, or null outside them. */
    private static @Nullable BlockState blockStateAt(
            final CubeDecorationKernel.DecoratedCubeSpan span, final BlockPos pos) {
        // Only sections kept in the span's window are searched; positions outside give null and
        // the caller falls back to a warning.
        final LevelChunkSection section = span.windowSections().get(pos.getY() >> 4);
        if (section == null) return null;
        // Masking with 15 gives the in-section offset, also for negative coordinates: x -1 maps to
        // 15.
        return section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * The span's block entities as cube-local stored entries, sorted by local position. Raw NBT with a
     * registered type id is kept (without its id, coordinates and {@code keepPacked}); otherwise the
     * hydrated block entity is saved, or a fresh one is created from the current block state. Harvested
     * entities are not persisted.
     */
    static List<StoredBlockEntity> blockEntities(
            final CubeDecorationKernel.DecoratedCubeSpan span, final HolderLookup.Provider registries) {
        List<StoredBlockEntity> blockEntities = new ArrayList<>();
        span.blockEntityNbts().forEach((pos, rawNbt) -> {
            // A missing id becomes the empty string, which is not a registered type, so such NBT
            // goes to the hydrated or fresh path.
            final String rawId = rawNbt.getStringOr("id", "");
            final Identifier id = Identifier.tryParse(rawId);
            if (id != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id)) {
                // The raw tag is copied so removing position and id keys does not change the
                // span's stored NBT.
                final CompoundTag nbt = rawNbt.copy();
                nbt.remove("id");
                nbt.remove("x");
                nbt.remove("y");
                nbt.remove("z");
                nbt.remove("keepPacked");
                blockEntities.add(new StoredBlockEntity(packLocal(pos), id, nbt));
                return;
            }
            // A hydrated block entity at this position is saved by the second loop below.
            if (span.blockEntities().containsKey(pos)) return;

            // Otherwise recreate from the current block state, when that state still has a block entity.
            final BlockState state = blockStateAt(span, pos);
            if (state != null && state.getBlock() instanceof EntityBlock entityBlock) {
                final BlockEntity fresh = entityBlock.newBlockEntity(pos, state);
                if (fresh != null) {
                    blockEntities.add(CubeBlockEntities.save(packLocal(pos), fresh, registries));
                    return;
                }
            }
            Mc3.LOGGER.warn("Per-cube decoration dropped block-entity NBT at {} with unknown type id \"{}\"",
                pos, rawId);
        });
        // Save hydrated block entities unless raw NBT with a registered type already claimed the position.
        span.blockEntities().forEach((pos, blockEntity) -> {
            final CompoundTag nbt = span.blockEntityNbts().get(pos);
            if (nbt != null) {
                final Identifier id = Identifier.tryParse(nbt.getStringOr("id", ""));
                // Same registered-id test as the first loop, so each position is stored exactly
                // once.
                if (id != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id)) return;
            }
            blockEntities.add(CubeBlockEntities.save(packLocal(pos), blockEntity, registries));
        });
        // Sorting by the unsigned packed local position gives a stable order regardless of map
        // iteration order.
        blockEntities.sort(Comparator.comparingInt(stored ->
            Short.toUnsignedInt(stored.localPosition())));
        // Logged once per process; later drops are silent.
        if (!span.entities().isEmpty() && WARNED_DROPPED_ENTITIES.compareAndSet(false, true)) {
            Mc3.LOGGER.warn("Per-cube decoration harvested {} entities that cube storage cannot persist; "
                + "they are dropped (further drops are suppressed)", span.entities().size());
        }
        return List.copyOf(blockEntities);
    }

    /** Converts harvested scheduled ticks to cube-local stored ticks; unregistered types are an error. */
    private static <T> List<StoredTick> storedTicks(final List<ScheduledTick<T>> ticks,
                                                    final long gameTime,
                                                    final Function<T, Identifier> typeId) {
        if (ticks.isEmpty()) return List.of();
        final List<StoredTick> result = new ArrayList<>(ticks.size());
        for (final ScheduledTick<T> tick : ticks) {
            final Identifier id = Objects.requireNonNull(typeId.apply(tick.type()),
                "Unregistered decoration tick type");
            result.add(StoredTick.of(id, tick.pos().getX() & 15,
                tick.pos().getY() & 15, tick.pos().getZ() & 15,
                gameTime + tick.triggerTick(), tick.priority(), tick.subTickOrder()));
        }
        return List.copyOf(result);
    }

    private static short packLocal(final BlockPos position) {
        return CubePos.packLocal(position.getX() & 15, position.getY() & 15, position.getZ() & 15);
    }

    /**
     * Runs (or joins) the decoration pass of the group containing {@code position} and returns the
     * span of {@code column}.
     */
    static CubeDecorationKernel.DecoratedCubeSpan decorateSpan(final Inputs inputs,
                                                               final CubeDecorationKernel kernel,
                                                               final CubePos position,
                                                               final ChunkPos column) {
        final DecorationStrategy strategy = inputs.decorationStrategy();
        final int minCubeY = strategy.decorationMinCubeY(position.y());
        final int maxCubeY = strategy.decorationMaxCubeY(position.y());
        final ChunkPos anchor = DecorationStrategy.tileAnchor(column);
        final Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans =
            decorationPass(inputs, kernel, anchor, tileColumns(anchor), minCubeY, maxCubeY);
        // All nine tile columns are decorated, so any member column should be present in the
        // result.
        return Objects.requireNonNull(spans.get(column), "Group decoration missed member column " + column);
    }

    private static List<ChunkPos> tileColumns(final ChunkPos anchor) {
        final List<ChunkPos> columns = new ArrayList<>(9);
        // The 3x3 group around the anchor, in fixed x-major order; decorationPass and the group
        // member loop rely on the same list.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                columns.add(new ChunkPos(anchor.x() + dx, anchor.z() + dz));
            }
        }
        return columns;
    }

    private static Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> decorationPass(
            final Inputs inputs, final CubeDecorationKernel kernel, final ChunkPos anchor,
            final List<ChunkPos> columns, final int memberMinY, final int memberMaxY) {
        final long st = Mc3Profiling.begin();
        final Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans =
            inputs.decorationGroups().passes(
                        new DecorationGroupStash.GroupKey(anchor, memberMinY), () -> {
                final long ct = Mc3Profiling.begin();
                final Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> computed =
                    kernel.decorateGroup(anchor, columns, memberMinY, memberMaxY);
                Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DECORATION_COMPUTE, ct,
                    columns.size(), null);
                return computed;
            });
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DECORATION_PASS, st,
            columns.size(), null);
        return spans;
    }

    /**
     * Stash of group decoration passes keyed by group anchor and lowest row, so every member of a
     * group shares one pass. Concurrent requests for the same group wait on the first one's future.
     * Finished groups are evicted oldest-first once the bound is exceeded; in-flight groups stay.
     */
    static final class DecorationGroupStash {
        /** Default bound on stashed groups. */
        private static final int DEFAULT_MAX_ENTRIES = 768;

        /** Group identity: the anchor column and the group's lowest cube row. */
        record GroupKey(ChunkPos anchor, int groupMinCubeY) {}

        private final ConcurrentHashMap<GroupKey,
            CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>>> passes = new ConcurrentHashMap<>();
        private final ConcurrentLinkedQueue<GroupKey> order = new ConcurrentLinkedQueue<>();
        private final int maxEntries;

        DecorationGroupStash() {
            this(DEFAULT_MAX_ENTRIES);
        }

        DecorationGroupStash(int maxEntries) {
            if (maxEntries < 1) {
                throw new IllegalArgumentException("maxEntries must be positive");
            }
            this.maxEntries = maxEntries;
        }

        /**
         * Returns the decoration map for one group, computing it via {@code pass} if not yet stashed.
         * The first caller computes while the rest wait on its future. A failed pass is removed before
         * its failure is rethrown, and waiters that see the failure retry.
         */
        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> passes(final GroupKey key,
                final Supplier<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> pass) {
            // Loops until some pass completes: each round either installs a fresh future or waits
            // on the current one.
            while (true) {
                final CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> mine =
                    new CompletableFuture<>();
                final CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> existing =
                    passes.putIfAbsent(key, mine);
                // The caller whose future went in first computes the pass. The key is queued for
                // eviction before computing, so an in-flight group is already in order and
                // eviction skips it.
                if (existing == null) {
                    order.add(key);
                    evict();
                    try {
                        final Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> result = pass.get();
                        mine.complete(result);
                        return result;
                    } catch (final Throwable ex) {
                        // Conditional removal drops only this caller's own failed future, so a
                        // later retry's entry is not removed by mistake.
                        passes.remove(key, mine);
                        mine.completeExceptionally(ex);
                        // The original throwable is rethrown as is; waiters see it wrapped in a
                        // CompletionException from join and loop back to retry.
                        throw ex;
                    }
                }
                try {
                    // join throws CompletionException on failure and CancellationException on
                    // cancel; only the first is caught and retried here.
                    return existing.join();
                } catch (final CompletionException ex) {
                    // Only the failed future is removed; a replacement already in place is kept.
                    passes.remove(key, existing);
                }
            }
        }

        private void evict() {
            int attempts = 0;
            // The attempt cap stops the loop once every queued key has been requeued as in flight;
            // the map may then stay above the bound until some of those passes finish.
            while (passes.size() > maxEntries && attempts++ < maxEntries) {
                final GroupKey oldest = order.poll();
                if (oldest == null) return;
                final CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> current =
                    passes.get(oldest);
                if (current == null) continue;
                if (current.isDone()) {
                    passes.remove(oldest, current);
                } else {
                    // Still in flight: keep it and requeue.
                    order.add(oldest);
                }
            }
        }

        /** Number of stashed groups, finished or in flight. */
        int size() {
            return passes.size();
        }

        /** Removes every finished group and resets the eviction order and the prefetch marks. */
        void clearFinished() {
            // Only finished entries are removed; in-flight passes stay so their waiters and
            // computing caller still meet on one future.
            passes.entrySet().removeIf(entry -> entry.getValue().isDone());
            // The order queue is cleared even for in-flight keys, so those keys are no longer
            // eviction candidates until they are stashed again.
            order.clear();
            prefetched.clear();
        }

        /**
         * Groups already dispatched for background prefetch; cleared once it grows past four times the
         * entry bound.
         */
        private final Set<GroupKey> prefetched = ConcurrentHashMap.newKeySet();

        /** {@code true} the first time a group not yet stashed is marked for prefetch. */
        boolean markPrefetched(final GroupKey key) {
            // A group already stashed or in flight does not need a prefetch, so the first touch
            // after its pass starts counts as no touch.
            if (passes.containsKey(key)) return false;
            // A coarse bound rather than eviction: at the default 768 entries the set is emptied
            // once it passes 3072 keys, so an old group may be dispatched again.
            if (prefetched.size() > maxEntries * 4) prefetched.clear();
            return prefetched.add(key);
        }
    }

    static long pack(final int chunkX, final int sectionY, final int chunkZ) {
        // Section keys use vanilla SectionPos packing, which assumes the x/y/z order given here.
        return SectionPos.asLong(chunkX, sectionY, chunkZ);
    }
}
