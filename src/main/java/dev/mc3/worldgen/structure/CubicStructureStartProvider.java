/*
 * Finds which structures start in each horizontal column of a cubic world, remembers the outcome
 * for every structure set in an access-ordered cache of columns, and keeps the starts found in a
 * cube index so that area queries can ask which starts touch given cubes. An area query first
 * resolves every origin column within the radius around the requested area, so the index holds all
 * starts that could reach it, and only then reads the index. Evicting a column also takes its
 * starts out of the index, which keeps the two in step. One lock guards the cache, the index
 * writes and the running query's column count. Each retained start carries a serialized copy that
 * freshCopy reloads into a new mutable start.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Resolves structure starts per horizontal column for a cubic world, caches the results in an
 * LRU of columns, and indexes the retained starts by the cubes they intersect.
 *
 * @see CubicStructureStart
 */
public final class CubicStructureStartProvider {
    /**
     * With a radius of 8 the origin square around one column is 2 * 8 + 1 = 17 columns wide, which
     * is where the 17 × 17 minimum below comes from.
     */
    public static final int STRUCTURE_ORIGIN_RADIUS = 8;

    // The cache must hold at least one complete 17×17 origin ring; smaller budgets are rejected.
    public static final int DEFAULT_MAX_CACHED_COLUMNS = 4_096;
    private static final int MIN_CACHED_COLUMNS = 17 * 17;

    /** Opaque retained payload; use {@link #freshCopy} before mutable placement. */
    public static final class StructureSnapshot {
        /**
         * Identity token of the provider that made this snapshot; freshCopy compares it by
         * reference.
         */
        private final Object owner;
        private final StructureStart start;
        private final CompoundTag serialized;

        private StructureSnapshot(Object owner, StructureStart start, CompoundTag serialized) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.start = Objects.requireNonNull(start, "start");
            // Copied on construction, so later changes to the caller's tag do not reach the stored
            // form.
            this.serialized = Objects.requireNonNull(serialized, "serialized").copy();
        }

        /** The originally generated start, for read-only inspection. */
        public StructureStart start() {
            return start;
        }
    }

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final ChunkGeneratorStructureState structureState;
    private final @Nullable StructureTemplateManager structureTemplateManager;
    private final ResourceKey<Level> level;
    /**
     * Holds the starts of the cached columns only; evictEldestColumns removes a column's starts
     * from here when it drops the column.
     */
    private final CubicStructureIndex<StructureSnapshot> index = new CubicStructureIndex<>();

    /**
     * Guards columnCache, queryColumns and every change to index; the public methods take it, and
     * nested calls such as startsForColumn inside an area query re-enter it.
     */
    private final Object lock = new Object();
    /**
     * Stamped into every snapshot this provider creates, so freshCopy can reject payloads from
     * another provider.
     */
    private final Object snapshotOwner = new Object();
    private final int maxCachedColumns;
    /** Origin columns of the running area query, all kept until its index read is done; 0 outside one. */
    private long queryColumns;
    /**
     * Keyed by packed column position. In a column's map, a missing set means that set has not
     * been resolved yet, while Optional.empty() records a resolution that found no start. The
     * third constructor argument true makes iteration follow access order, least recent first.
     */
    private final LinkedHashMap<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>>> columnCache =
            new LinkedHashMap<>(16, 0.75F, true);

    public CubicStructureStartProvider(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            @Nullable StructureTemplateManager structureTemplateManager,
            ResourceKey<Level> level
    ) {
        this(generator, registryAccess, structureState, structureTemplateManager,
                level, DEFAULT_MAX_CACHED_COLUMNS);
    }

    CubicStructureStartProvider(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            @Nullable StructureTemplateManager structureTemplateManager,
            ResourceKey<Level> level,
            int maxCachedColumns
    ) {
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.structureState = Objects.requireNonNull(structureState, "structureState");
        this.structureTemplateManager = structureTemplateManager;
        this.level = Objects.requireNonNull(level, "level");
        // Below one full ring, resolving the origins of a single-column query could evict columns
        // of that same ring before the index is read.
        if (maxCachedColumns < MIN_CACHED_COLUMNS) {
            throw new IllegalArgumentException(
                    "maxCachedColumns must retain one complete structure-origin ring (at least "
                            + MIN_CACHED_COLUMNS + "), got " + maxCachedColumns
            );
        }
        this.maxCachedColumns = maxCachedColumns;
    }

    /**
     * Starts originating in one column.
     * <p>
     * Each structure set is resolved at most once per cached column; the result, including an
     * empty one, is retained until the column is evicted.
     */
    public List<CubicStructureStart<StructureSnapshot>> startsForColumn(ChunkPos column) {
        Objects.requireNonNull(column, "column");
        requireWorldColumn(column);

        synchronized (lock) {
            long packed = column.pack();
            // The get also marks the column as most recently used.
            var resolved = columnCache.get(packed);
            if (resolved == null) {
                resolved = new HashMap<>();
                // The new column is inserted before trimming, so it is the most recent entry and
                // trimming never drops it, because the budget is at least 289.
                columnCache.put(packed, resolved);
                evictEldestColumns();
            }

            List<CubicStructureStart<StructureSnapshot>> result = new ArrayList<>();
            Set<Structure> generatedStructures = null;

            // Sets are visited in possibleStructureSets() order.
            for (Holder<StructureSet> setHolder : structureState.possibleStructureSets()) {
                Optional<CubicStructureStart<StructureSnapshot>> start = resolved.get(setHolder);
                if (start == null) {
                    // Built lazily, and only once a set still needs resolving; it starts from the
                    // starts already gathered from earlier, cached sets in this column.
                    if (generatedStructures == null) {
                        generatedStructures = Collections.newSetFromMap(new IdentityHashMap<>());
                        for (CubicStructureStart<StructureSnapshot> generated : result) {
                            generatedStructures.add(generated.payload().start().getStructure());
                        }
                    }

                    // A set containing a structure this column already generated is skipped.
                    Set<Structure> resolvedGeneratedStructures = generatedStructures;
                    boolean overlapsGeneratedStructure = setHolder.value().structures().stream()
                            .anyMatch(entry -> resolvedGeneratedStructures.contains(entry.structure().value()));
                    // The result is cached even when empty, so a later call neither repeats
                    // placement checks nor regenerates.
                    start = overlapsGeneratedStructure ? Optional.empty() : resolve(column, setHolder);
                    resolved.put(setHolder, start);
                }
                if (start.isPresent()) {
                    CubicStructureStart<StructureSnapshot> value = start.get();
                    result.add(value);
                    if (generatedStructures != null) {
                        generatedStructures.add(value.payload().start().getStructure());
                    }
                }
            }
            // An immutable copy, so callers cannot change the result list.
            return List.copyOf(result);
        }
    }

    /**
     * Starts intersecting an inclusive cube range of one column. Origins within
     * {@link #STRUCTURE_ORIGIN_RADIUS} columns are resolved first.
     */
    public List<CubicStructureStart<StructureSnapshot>> startsIntersecting(
            ChunkPos column,
            int minCubeY,
            int maxCubeY
    ) {
        Objects.requireNonNull(column, "column");
        requireWorldColumn(column);
        // Both ends must be valid cube coordinates and the range must not be inverted; a single
        // cube (min == max) is allowed.
        if (!CubePos.isCubeCoordinate(minCubeY) || !CubePos.isCubeCoordinate(maxCubeY) || minCubeY > maxCubeY) {
            throw new IllegalArgumentException(
                    "Invalid cubic structure query range: " + minCubeY + ".." + maxCubeY
            );
        }

        synchronized (lock) {
            // Origins are clamped to the chunk range of the world border.
            int minOriginX = Math.max(CubePos.MIN_CUBE_COORDINATE, column.x() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginX = Math.min(CubePos.MAX_CUBE_COORDINATE, column.x() + STRUCTURE_ORIGIN_RADIUS);
            int minOriginZ = Math.max(CubePos.MIN_CUBE_COORDINATE, column.z() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginZ = Math.min(CubePos.MAX_CUBE_COORDINATE, column.z() + STRUCTURE_ORIGIN_RADIUS);
            // At most 17 × 17 = 289 origin columns, which fits within any accepted budget, so
            // queryColumns is not raised here. Each call refreshes its column, so these columns
            // stay the most recent.
            for (int originX = minOriginX; originX <= maxOriginX; originX++) {
                for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
                    startsForColumn(new ChunkPos(originX, originZ));
                }
            }

            // A start covering several cubes is returned once for each cube. putIfAbsent keeps one
            // entry per key, and the TreeMap returns them sorted by key.
            Map<CubicStructureKey, CubicStructureStart<StructureSnapshot>> found = new TreeMap<>();
            for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
                for (CubicStructureStart<StructureSnapshot> start : index.intersecting(
                        CubePos.of(column.x(), cubeY, column.z())
                )) {
                    found.putIfAbsent(start.key(), start);
                }
            }
            return List.copyOf(found.values());
        }
    }

    /**
     * Starts intersecting every column in an inclusive horizontal rectangle and inclusive cube
     * range. Origins within {@link #STRUCTURE_ORIGIN_RADIUS} columns of the rectangle are resolved
     * first; results are deduplicated by key.
     */
    public List<CubicStructureStart<StructureSnapshot>> startsIntersectingColumns(
            ChunkPos minColumn,
            ChunkPos maxColumn,
            int minCubeY,
            int maxCubeY
    ) {
        Objects.requireNonNull(minColumn, "minColumn");
        Objects.requireNonNull(maxColumn, "maxColumn");
        requireWorldColumn(minColumn);
        requireWorldColumn(maxColumn);
        // The rectangle corners are inclusive, and a single column (min == max) is valid.
        if (minColumn.x() > maxColumn.x()
                || minColumn.z() > maxColumn.z()
                || !CubePos.isCubeCoordinate(minCubeY)
                || !CubePos.isCubeCoordinate(maxCubeY)
                || minCubeY > maxCubeY
        ) {
            throw new IllegalArgumentException(
                    "Invalid cubic structure query area: " + minColumn + ".." + maxColumn
                            + " y " + minCubeY + ".." + maxCubeY
            );
        }

        synchronized (lock) {
            // Origins are clamped to the chunk range of the world border.
            int minOriginX = Math.max(CubePos.MIN_CUBE_COORDINATE, minColumn.x() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginX = Math.min(CubePos.MAX_CUBE_COORDINATE, maxColumn.x() + STRUCTURE_ORIGIN_RADIUS);
            int minOriginZ = Math.max(CubePos.MIN_CUBE_COORDINATE, minColumn.z() - STRUCTURE_ORIGIN_RADIUS);
            int maxOriginZ = Math.min(CubePos.MAX_CUBE_COORDINATE, maxColumn.z() + STRUCTURE_ORIGIN_RADIUS);
            // A wide rectangle can touch more origin columns than the cache holds; they all stay
            // until the index read below, and the cache is trimmed to its budget after it.
            queryColumns = (long) (maxOriginX - minOriginX + 1) * (maxOriginZ - minOriginZ + 1);
            for (int originX = minOriginX; originX <= maxOriginX; originX++) {
                for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
                    // Each origin column of the enlarged rectangle is resolved once.
                    startsForColumn(new ChunkPos(originX, originZ));
                }
            }

            // The index is read only for the requested rectangle itself; the enlarged origin
            // rectangle served only to fill the index.
            Map<CubicStructureKey, CubicStructureStart<StructureSnapshot>> found = new TreeMap<>();
            for (int columnX = minColumn.x(); columnX <= maxColumn.x(); columnX++) {
                for (int columnZ = minColumn.z(); columnZ <= maxColumn.z(); columnZ++) {
                    for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
                        for (CubicStructureStart<StructureSnapshot> start : index.intersecting(
                                CubePos.of(columnX, cubeY, columnZ)
                        )) {
                            found.putIfAbsent(start.key(), start);
                        }
                    }
                }
            }
            // Must be reset before trimming. Otherwise the raised budget would still hold, and a
            // large query would leave the cache above maxCachedColumns. For example, a 100 × 100
            // rectangle touches 116 × 116 = 13,456 origin columns, and this trim brings them back
            // down to 4,096.
            queryColumns = 0;
            evictEldestColumns();
            return List.copyOf(found.values());
        }
    }

    public int knownStartCount() {
        // The number of starts held in the index, that is the starts of the currently cached
        // columns.
        return index.size();
    }

    /** Retained column entries, including columns that resolved no starts. */
    public int knownColumnCount() {
        synchronized (lock) {
            return columnCache.size();
        }
    }

    public int knownResolutionCount() {
        synchronized (lock) {
            // Counts resolved set entries over all cached columns, including those that found no
            // start.
            return columnCache.values().stream().mapToInt(Map::size).sum();
        }
    }

    /**
     * Reloads one fresh mutable start from the serialized form of a payload generated by this
     * provider.
     */
    public StructureStart freshCopy(CubicStructureStart<StructureSnapshot> start) {
        Objects.requireNonNull(start, "start");
        StructureSnapshot snapshot = start.payload();
        // Checked by reference: a snapshot from another provider is rejected even when its
        // contents look the same.
        if (snapshot.owner != snapshotOwner) {
            throw new IllegalStateException("Start was not generated by this provider: " + start.key());
        }
        // Loads from a further copy of the stored tag, so loading cannot change the retained form
        // and each call yields an independent start.
        StructureStart copy = StructureStart.loadStaticStart(
                new StructurePieceSerializationContext(null, registryAccess, structureTemplateManager),
                snapshot.serialized.copy(),
                structureState.getLevelSeed()
        );
        if (copy == null) {
            throw new IllegalStateException("Start snapshot did not reload: " + start.key());
        }
        return copy;
    }

    private Optional<CubicStructureStart<StructureSnapshot>> resolve(
            ChunkPos column,
            Holder<StructureSet> setHolder
    ) {
        StructureSet set = setHolder.value();
        StructurePlacement placement = set.placement();
        // A column that the set's placement does not choose gets no start from this set.
        if (!placement.isStructureChunk(structureState, column.x(), column.z())) {
            return Optional.empty();
        }

        List<StructureSet.StructureSelectionEntry> structures = set.structures();
        // With one entry no weighted pick is needed and no random value is drawn.
        if (structures.size() == 1) {
            return generate(column, structures.getFirst());
        }

        // Weighted pick seeded with the column's large-feature seed; an entry that fails to
        // generate is removed and the pick repeated among the rest.
        ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
        // The seed given here is replaced on the next line by the large-feature seed of the level
        // seed and column, so the pick is the same each time for a given column.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(structureState.getLevelSeed(), column.x(), column.z());
        int totalWeight = options.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
        while (!options.isEmpty()) {
            // Walks the cumulative weights. For example, with weights 3 and 1 (total 4), a choice
            // of 0, 1 or 2 becomes negative after subtracting 3 and selects index 0, while a
            // choice of 3 gives 0, then -1, and selects index 1.
            int choice = random.nextInt(totalWeight);
            int selectedIndex = 0;
            for (StructureSet.StructureSelectionEntry option : options) {
                choice -= option.weight();
                if (choice < 0) {
                    break;
                }
                selectedIndex++;
            }
            StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
            Optional<CubicStructureStart<StructureSnapshot>> generated = generate(column, selected);
            if (generated.isPresent()) {
                return generated;
            }
            // The failed entry and its weight are removed together, so the next draw covers only
            // the remaining entries. With weights 3 and 1, a failure at index 0 leaves a total of
            // 1 and the other entry.
            options.remove(selectedIndex);
            totalWeight -= selected.weight();
        }
        // Reached only when every entry failed to generate.
        return Optional.empty();
    }

    private Optional<CubicStructureStart<StructureSnapshot>> generate(
            ChunkPos column,
            StructureSet.StructureSelectionEntry selected
    ) {
        Optional<LayeredChunkGenerator.GeneratedLayeredStart> generated = generator.generateLayeredStart(
                selected,
                registryAccess,
                structureTemplateManager,
                structureState.getLevelSeed(),
                column,
                0,
                level,
                structureState.randomState()
        );
        if (generated.isEmpty()) {
            return Optional.empty();
        }

        LayeredChunkGenerator.GeneratedLayeredStart result = generated.get();
        // The start's layer comes from the index the generator reported, and it becomes part of
        // the start's key.
        Layer layer = generator.layers().get(result.layerIndex());

        // A start whose bounds lie entirely outside the world is not indexed.
        Optional<CubicStructureBounds> clippedBounds =
                CubicStructureBounds.fromClippedToWorld(result.start().getBoundingBox());
        if (clippedBounds.isEmpty()) {
            return Optional.empty();
        }
        CubicStructureBounds bounds = clippedBounds.get();
        // The origin cube is the column at the cube height of the clipped bottom. For example, a
        // minY of -40 shifts to cube -3, because >> 4 rounds toward negative infinity.
        CubePos originCube = CubePos.of(column.x(), bounds.minY() >> 4, column.z());

        // The serialized form is written once at generation time; freshCopy reloads it from here
        // later.
        CompoundTag serialized = result.start().createTag(
                new StructurePieceSerializationContext(null, registryAccess, structureTemplateManager),
                column
        );

        CubicStructureStart<StructureSnapshot> start = new CubicStructureStart<>(
                new CubicStructureKey(result.structure(), LayerKey.of(layer), originCube),
                bounds,
                new StructureSnapshot(snapshotOwner, result.start(), serialized)
        );
        // Indexed while the caller still holds the lock, so index and column cache change
        // together.
        index.add(start);
        return Optional.of(start);
    }

    private void evictEldestColumns() {
        // Access order puts the least recently used columns first; an evicted column's starts
        // are dropped from the index.
        Iterator<Map.Entry<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>>>> entries =
                columnCache.entrySet().iterator();
        // The budget is the larger of the configured size and the running area query's origin
        // count, so columns of an unfinished query are never trimmed. The hasNext check ends the
        // loop if the entries run out.
        while (columnCache.size() > Math.max(maxCachedColumns, queryColumns) && entries.hasNext()) {
            var evicted = entries.next().getValue();
            entries.remove();
            for (Optional<CubicStructureStart<StructureSnapshot>> start : evicted.values()) {
                // Only starts that were actually found are in the index; empty resolutions have
                // nothing to remove.
                start.ifPresent(value -> index.remove(value.key()));
            }
        }
    }

    private static void requireWorldColumn(ChunkPos column) {
        // Column x and z must pass the same check as cube coordinates, so the origin loops can
        // clamp to the cube coordinate limits.
        if (!CubePos.isCubeCoordinate(column.x()) || !CubePos.isCubeCoordinate(column.z())) {
            throw new IllegalArgumentException("Structure column leaves the cubic world: " + column);
        }
    }
}
