package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

/** Index of structure starts by every cube their bounds cover. */
public final class CubicStructureIndex<T> {
    public CubicStructureIndex() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public void add(final CubicStructureStart<T> start) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public void remove(final CubicStructureKey key) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Starts whose bounds cover the cube. */
    public Iterable<CubicStructureStart<T>> intersecting(final CubePos cube) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of indexed starts; safe to read without the owner's lock. */
    public int size() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
