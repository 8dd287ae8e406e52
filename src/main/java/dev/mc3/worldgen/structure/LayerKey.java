package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.Layer;

/**
 * Value identity of a layer, used in structure keys: equal, hashable and ordered. Layers of one stack never
 * overlap, so a layer is known by its inclusive block-Y band and ordered bottom to top.
 */
public final class LayerKey implements Comparable<LayerKey> {
    private final int minY;
    private final int maxY;

    private LayerKey(final int minY, final int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public static LayerKey of(final Layer layer) {
        return new LayerKey(layer.minY(), layer.maxY());
    }

    @Override
    public int compareTo(final LayerKey other) {
        // Layers of one stack never overlap, so minY alone orders them. maxY only breaks ties
        // between keys from different stacks.
        final int byMin = Integer.compare(this.minY, other.minY);
        return byMin != 0 ? byMin : Integer.compare(this.maxY, other.maxY);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof LayerKey other && this.minY == other.minY && this.maxY == other.maxY;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal keys hash alike. Overflow of 31 * minY just
        // wraps and stays consistent.
        return 31 * this.minY + this.maxY;
    }

    @Override
    public String toString() {
        return "layer " + this.minY + ".." + this.maxY;
    }
}
