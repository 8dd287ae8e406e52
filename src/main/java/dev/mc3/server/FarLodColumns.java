package dev.mc3.server;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Access to a level's far LOD generation: probes columns cube by cube and
 * exposes the generator layers' vertical spans.
 */
public final class FarLodColumns {
    private final FarLodGeneration generation;

    private FarLodColumns(FarLodGeneration generation) {
        this.generation = generation;
    }

    /** Non-null when a far LOD pipeline exists for this level. */
    public static @Nullable FarLodColumns of(ServerLevel level) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        FarLodGeneration generation = repository == null ? null : repository.farLodGeneration();
        // Null whenever the level has no cube repository or the repository has no far LOD
        // pipeline.
        return generation == null ? null : new FarLodColumns(generation);
    }

    /** The vertical cube ranges that can contain blocks in this generator's layers. */
    public static int[][] contentCubeRanges(ServerLevel level) {
        // Non-layered generators report no content ranges, so callers see an empty array.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
            List<Layer> layers = layered.layers();
            // Each layer's minY and maxY arrays share an index, so the planner receives one span
            // per layer.
            return Arrays.stream(FarLodPlanner.contentMask(
                            layers.stream().mapToInt(Layer::minY).toArray(),
                            layers.stream().mapToInt(Layer::maxY).toArray()))
                    .map(range -> new int[]{range.minY(), range.maxY()})
                    .toArray(int[][]::new);
        }
        return new int[0][];
    }

    /** Whether the primary layer's vertical span covers the given y. */
    public static boolean primaryLayerSpans(ServerLevel level, int y) {
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
            // Assumes the primary index is a valid position in the layer list; an out-of-range
            // index throws.
            Layer primary = layered.layers().get(layered.primaryLayerIndex());
            // Both bounds are inclusive.
            return primary.minY() <= y && y <= primary.maxY();
        }
        return false;
    }

    /** Cube sections from the viewer to the given vertical range. */
    public static int verticalGap(int viewerCubeY, int minCubeY, int maxCubeY) {
        return FarLodPlanner.verticalGap(viewerCubeY, minCubeY, maxCubeY);
    }

    /** Squared planning distance; horizontal distances are in chunk units. */
    public static long distanceSquared3d(long dxChunks, long dzChunks, long dyCubes) {
        return FarLodPlanner.distanceSquared3d(dxChunks, dzChunks, dyCubes);
    }

    public int workers() {
        return generation.workers();
    }

    public int islandFloorY() {
        return generation.islandFloorY();
    }

    public int pendingColumns() {
        return generation.queuedColumns() + generation.activeColumns();
    }

    public long generatedCubes() {
        return generation.generatedCubes();
    }

    /** Generates the generator's cubes in one column without vertical bounds. */
    public CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> cubes(
            int chunkX, int chunkZ, BooleanSupplier cancelled) {
        // The full int range leaves the vertical limit to the generation pipeline itself.
        return cubes(chunkX, chunkZ, Integer.MIN_VALUE, Integer.MAX_VALUE, cancelled);
    }

    /** Generates the generator's cubes in one column within explicit vertical bounds. */
    public CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> cubes(
            int chunkX, int chunkZ, int minCubeY, int maxCubeY, BooleanSupplier cancelled) {
        return generation.probeCubes(chunkX, chunkZ, minCubeY, maxCubeY, cancelled);
    }

    /**
     * Passes no queued sends and no near pressure, so only workers, in-flight count, tick time,
     * heap and ramp age shape the result.
     */
    public int startAllowance(int inFlight, long averageTickNanos, long ageTicks) {
        return FarLodBudget.startAllowance(generation.workers(), inFlight, 0, false,
                averageTickNanos, HeapPressure.oldGenFraction(), FarLodBudget.rampFraction(ageTicks));
    }
}
