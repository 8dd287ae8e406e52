package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.Layer;

/** Value identity of a layer, used in structure keys: equal, hashable and ordered. */
public final class LayerKey implements Comparable<LayerKey> {
    private LayerKey() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    public static LayerKey of(final Layer layer) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    @Override
    public int compareTo(final LayerKey other) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
