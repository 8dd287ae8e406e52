package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Index of structure starts by every cube their bounds cover. Not thread-safe: its owner serialises
 * {@link #add}, {@link #remove} and {@link #intersecting}; only {@link #size} may be read without that lock.
 */
public final class CubicStructureIndex<T> {
    private final Map<CubicStructureKey, CubicStructureStart<T>> byKey = new HashMap<>();
    private final Map<CubePos, Map<CubicStructureKey, CubicStructureStart<T>>> byCube = new HashMap<>();
    /**
     * Volatile so size() can be read without the owner's lock; it is written only after both maps
     * are updated.
     */
    private volatile int size;

    public CubicStructureIndex() {
    }

    /** Indexes the start under every cube of its bounds, replacing a start of the same key. */
    public void add(final CubicStructureStart<T> start) {
        // Removing first drops the old start's cube entries, which can differ from the new bounds,
        // so none linger.
        remove(start.key());
        this.byKey.put(start.key(), start);
        // One entry per covered cube: a box spanning 2 by 3 by 2 cubes adds 12.
        forEachCube(start.bounds(), cube -> this.byCube.computeIfAbsent(cube, c -> new HashMap<>(2)).put(start.key(), start));
        this.size = this.byKey.size();
    }

    /** Drops the start and all of its cube entries; nothing happens for an unknown key. */
    public void remove(final CubicStructureKey key) {
        final CubicStructureStart<T> start = this.byKey.remove(key);
        if (start == null) {
            return;
        }
        forEachCube(start.bounds(), cube -> {
            final Map<CubicStructureKey, CubicStructureStart<T>> starts = this.byCube.get(cube);
            // Empty per-cube maps are dropped, so byCube holds only cubes some start covers.
            if (starts != null && starts.remove(key) != null && starts.isEmpty()) {
                this.byCube.remove(cube);
            }
        });
        this.size = this.byKey.size();
    }

    /** Starts whose bounds cover the cube. */
    public Iterable<CubicStructureStart<T>> intersecting(final CubePos cube) {
        final Map<CubicStructureKey, CubicStructureStart<T>> starts = this.byCube.get(cube);
        // A copy, so the caller may iterate after releasing the owner's lock while add and remove
        // change the maps.
        return starts == null ? List.of() : List.copyOf(starts.values());
    }

    /** Number of indexed starts; safe to read without the owner's lock. */
    public int size() {
        return this.size;
    }

    /**
     * Visits every cube of the inclusive range, so the work grows with the box's volume in cubes.
     */
    private static void forEachCube(final CubicStructureBounds bounds, final Consumer<CubePos> action) {
        final CubePos min = bounds.minCube();
        final CubePos max = bounds.maxCube();
        for (int x = min.x(); x <= max.x(); x++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) {
                    action.accept(CubePos.of(x, y, z));
                }
            }
        }
    }
}
