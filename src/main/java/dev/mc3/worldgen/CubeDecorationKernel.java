package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Runs vanilla feature placement for a 3x3 column tile over a window of cube rows and harvests the result per column.
 *
 * <p>Features are placed from every column and row within {@link #ORIGIN_HALO} of the decorated ones, so what a
 * neighbour's feature writes into them is kept; the region they write into reaches {@link #REACH} further, and
 * writes beyond it are dropped. Each origin column runs the generator's placement once per layer that owns some of
 * its origin rows, seeing that layer's heights, with the column's structure manager pushed as the thread's
 * structure lookup; before the features, the structure starts touching the column place their pieces clipped to
 * the column and those rows, each the lookup's active start while it places. Since placement is seeded per
 * section, each cube gets the same decoration whichever group decorates it.
 */
public final class CubeDecorationKernel {
    /** Columns and rows around the decorated ones whose features are placed too. */
    private static final int ORIGIN_HALO = 1;
    /** Columns and rows beyond the origins that features may write into. */
    private static final int REACH = 1;

    /** Builds the structure manager that decoration of one column sees, limited to a cube-Y window. */
    @FunctionalInterface
    public interface StructureManagerFactory {
        /**
         * Called once per origin column; the window passed is the read window, which is wider than
         * the origin rows.
         */
        StructureManager create(ChunkPos targetColumn, int windowMinCubeY, int windowMaxCubeY);
    }

    /** A write a feature made outside the decoration window, dropped from the result. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    /**
     * The decoration of one column over cube rows {@code minCubeY..maxCubeY}.
     *
     * @param sections decorated sections by cube Y
     * @param windowSections the read window including the halo, by cube Y
     * @param postProcessing packed post-processing offsets by cube Y
     * @param sectionCopies number of sections copied for writing
     */
    public record DecoratedCubeSpan(
            ChunkPos column,
            int minCubeY,
            int maxCubeY,
            Map<Integer, LevelChunkSection> sections,
            Map<Integer, LevelChunkSection> windowSections,
            Map<BlockPos, BlockEntity> blockEntities,
            Map<BlockPos, CompoundTag> blockEntityNbts,
            List<ScheduledTick<Block>> blockTicks,
            List<ScheduledTick<Fluid>> fluidTicks,
            List<Entity> entities,
            Map<Integer, short[]> postProcessing,
            List<SwallowedWrite> swallowedWrites,
            int sectionCopies) {
    }

    /** Key of one column's heightmap of one layer in the heightmap memo. */
    private record HeightmapKey(int chunkX, int chunkZ, int layerIndex, Heightmap.Types type) {
    }

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registries;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final StructureManagerFactory structureManagers;
    private final RandomState randomState;
    private final long worldSeed;
    private final PalettedContainerFactory containerFactory;
    /**
     * Not final, so sharingHeightmaps can swap in a memo shared with other kernels; its keys are
     * HeightmapKey records.
     */
    private Map<Object, int[]> heightmaps = new ConcurrentHashMap<>();

    /** A kernel reading pristine terrain from {@code terrain}; {@code level}, when known, is not needed by the region. */
    public CubeDecorationKernel(
            final LayeredChunkGenerator generator,
            final RegistryAccess registries,
            final CubeWorldGenRegion.TerrainSource terrain,
            final StructureManagerFactory structureManagers,
            final RandomState randomState,
            final long worldSeed,
            final PalettedContainerFactory containerFactory,
            final @Nullable ServerLevel level) {
        this.generator = generator;
        this.registries = registries;
        this.terrain = terrain;
        this.structureManagers = structureManagers;
        this.randomState = randomState;
        this.worldSeed = worldSeed;
        this.containerFactory = containerFactory;
    }

    /** This kernel reading and filling a shared memo of column heightmaps. */
    public CubeDecorationKernel sharingHeightmaps(final Map<Object, int[]> heightmaps) {
        // Call this before decorateGroup. heightmap() calls computeIfAbsent on this map, so a map
        // shared across threads must be thread-safe.
        this.heightmaps = heightmaps;
        return this;
    }

    /** Decorates the 3x3 tile around {@code anchor} over the rows; has an entry for every listed column. */
    public Map<ChunkPos, DecoratedCubeSpan> decorateGroup(final ChunkPos anchor, final List<ChunkPos> columns,
            final int minCubeY, final int maxCubeY) {
        // The bounds start at the anchor, so an empty column list still gives a valid box and
        // decorates the anchor's tile.
        int minX = anchor.x();
        int maxX = anchor.x();
        int minZ = anchor.z();
        int maxZ = anchor.z();
        for (final ChunkPos column : columns) {
            minX = Math.min(minX, column.x());
            maxX = Math.max(maxX, column.x());
            minZ = Math.min(minZ, column.z());
            maxZ = Math.max(maxZ, column.z());
        }
        // For example, rows 4..6 give origin rows 3..7 and window rows 2..8, each clamped to the
        // cube coordinate range.
        final int originMinY = clamp(minCubeY - ORIGIN_HALO);
        final int originMaxY = clamp(maxCubeY + ORIGIN_HALO);
        final int windowMinY = clamp(originMinY - REACH);
        final int windowMaxY = clamp(originMaxY + REACH);
        // Region columns extend by halo plus reach (2), because an origin column one away may
        // write one column further.
        final int reach = ORIGIN_HALO + REACH;
        final CubeWorldGenRegion region = new CubeWorldGenRegion(terrain, clamp(minX - reach), clamp(maxX + reach),
            clamp(minZ - reach), clamp(maxZ + reach), windowMinY, windowMaxY, worldSeed, registries);
        // Every origin column runs, not only the listed ones, so features rooted in neighbours
        // reach the listed columns.
        for (int x = clamp(minX - ORIGIN_HALO); x <= clamp(maxX + ORIGIN_HALO); x++) {
            for (int z = clamp(minZ - ORIGIN_HALO); z <= clamp(maxZ + ORIGIN_HALO); z++) {
                decorateColumn(region, new ChunkPos(x, z), originMinY, originMaxY, windowMinY, windowMaxY);
            }
        }
        // LinkedHashMap keeps the order of the columns list; a duplicate column keeps its first
        // position.
        final Map<ChunkPos, DecoratedCubeSpan> spans = new LinkedHashMap<>();
        for (final ChunkPos column : columns) {
            spans.put(column, harvest(region, column, minCubeY, maxCubeY, windowMinY, windowMaxY));
        }
        return spans;
    }

    private static int clamp(final int cube) {
        return Math.clamp(cube, CubePos.MIN_CUBE_COORDINATE, CubePos.MAX_CUBE_COORDINATE);
    }

    /** Places the structures and features of one origin column, once per layer owning some of its origin rows. */
    private void decorateColumn(final CubeWorldGenRegion region, final ChunkPos column, final int originMinY,
            final int originMaxY, final int windowMinY, final int windowMaxY) {
        // The structure manager and the lookup scope are per column; the try closes the scope even
        // when placement throws.
        final StructureManager structures = structureManagers.create(column, windowMinY, windowMaxY);
        // One-slot holder, so the lookup's supplier sees the start now placing; it is null while
        // features run.
        final StructureStart[] placing = new StructureStart[1];
        try (WorldgenStructureLookup.Scope scope = WorldgenStructureLookup.push(structures, () -> placing[0])) {
            final List<StructureStart> starts = structures.startsForStructure(column, structure -> true);
            for (int layerIndex = 0; layerIndex < generator.layers().size(); layerIndex++) {
                final Layer layer = generator.layers().get(layerIndex);
                // Layer bounds are block Ys, and >> 4 floors them to cube rows (-1 >> 4 = -1).
                final int lo = Math.max(originMinY, layer.minY() >> 4);
                final int hi = Math.min(originMaxY, layer.maxY() >> 4);
                if (lo > hi) continue;
                // Effectively final copy for the lambda below.
                final int index = layerIndex;
                // Block X and Z map to column (x >> 4, z >> 4) and slot (z & 15) << 4 | x & 15;
                // for example, x=17, z=2 gives column (1, 0), slot 33.
                region.decorating((type, x, z) -> heightmap(x >> 4, z >> 4, index, type)[(z & 15) << 4 | x & 15]);
                final LevelChunkSection[] sections = new LevelChunkSection[hi - lo + 1];
                for (int y = lo; y <= hi; y++) {
                    sections[y - lo] = region.section(column.x(), column.z(), y);
                }
                // Structure pieces may place only inside this column and the layer's origin rows.
                final BoundingBox writable = new BoundingBox(column.x() * 16, lo * 16, column.z() * 16,
                    column.x() * 16 + 15, hi * 16 + 15, column.z() * 16 + 15);
                for (final StructureStart start : starts) {
                    // A fresh random per start, seeded from the world seed and column, so one
                    // start's pieces do not depend on how many starts placed before it.
                    final WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(worldSeed));
                    random.setLargeFeatureSeed(worldSeed, column.x(), column.z());
                    placing[0] = start;
                    start.placeInChunk(region, structures, generator, random, writable, column);
                }
                // Features that follow are not attributed to any start.
                placing[0] = null;
                // The proto chunk covers exactly rows lo..hi: min Y lo*16, height
                // sections.length*16.
                generator.applyBiomeDecoration(region, new ProtoChunk(column,
                    LevelHeightAccessor.create(lo * 16, sections.length * 16), containerFactory, sections), structures);
            }
        }
    }

    /** The layer's noise tops over one column (index {@code z<<4|x}), from the memo or computed into it. */
    private int[] heightmap(final int chunkX, final int chunkZ, final int layerIndex, final Heightmap.Types type) {
        // With the default ConcurrentHashMap, each key is computed at most once.
        return heightmaps.computeIfAbsent(new HeightmapKey(chunkX, chunkZ, layerIndex, type), key -> {
            final int[] tops = new int[256];
            for (int i = 0; i < tops.length; i++) {
                // Slot i is x = i & 15, z = i >> 4, matching the index read in decorateColumn.
                tops[i] = generator.layerNoiseTop(layerIndex, chunkX * 16 + (i & 15), chunkZ * 16 + (i >> 4), type,
                    randomState);
            }
            return tops;
        });
    }

    /** One listed column's decorated rows, its window sections and what was placed in its rows. */
    private static DecoratedCubeSpan harvest(final CubeWorldGenRegion region, final ChunkPos column,
            final int minCubeY, final int maxCubeY, final int windowMinY, final int windowMaxY) {
        final Map<Integer, LevelChunkSection> sections = new HashMap<>();
        final Map<Integer, LevelChunkSection> window = new HashMap<>();
        final Map<Integer, short[]> postProcessing = new HashMap<>();
        int copies = 0;
        for (int y = windowMinY; y <= windowMaxY; y++) {
            final LevelChunkSection section = region.section(column.x(), column.z(), y);
            window.put(y, section);
            // Copies are counted over the whole window, including halo rows outside the decorated
            // ones.
            if (region.isCopied(column.x(), column.z(), y)) copies++;
            // Halo rows go only into the window map.
            if (y < minCubeY || y > maxCubeY) continue;
            sections.put(y, section);
            final short[] marks = region.postProcessing(column.x(), column.z(), y);
            if (marks != null) postProcessing.put(y, marks);
        }
        // >> 4 floors, so negative block coordinates fall in the right column.
        final Predicate<BlockPos> inColumn = pos -> pos.getX() >> 4 == column.x() && pos.getZ() >> 4 == column.z();
        final Predicate<BlockPos> inRows = pos -> inColumn.test(pos)
            && pos.getY() >> 4 >= minCubeY && pos.getY() >> 4 <= maxCubeY;
        // Block entities and ticks are kept by column and rows; swallowed writes are kept by
        // column alone, at any height.
        return new DecoratedCubeSpan(column, minCubeY, maxCubeY, sections, window,
            within(region.blockEntities(), inRows), within(region.blockEntityNbts(), inRows),
            region.blockTicks().stream().filter(tick -> inRows.test(tick.pos())).toList(), List.of(), List.of(),
            postProcessing,
            region.swallowedWrites().stream().filter(write -> inColumn.test(write.pos())).toList(), copies);
    }

    private static <T> Map<BlockPos, T> within(final Map<BlockPos, T> all, final Predicate<BlockPos> keep) {
        // Keeps the region's insertion order.
        final Map<BlockPos, T> kept = new LinkedHashMap<>();
        all.forEach((pos, value) -> {
            if (keep.test(pos)) kept.put(pos, value);
        });
        return kept;
    }
}
