package dev.mc3.worldgen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.biome.Climate;

/**
 * Flattened climate R-tree leaves answering nearest-leaf lookups with deterministic ties; called from patched
 * bytecode ({@link ClimateTieBreak#patchParameterList}). Immutable once built, so it is safe on any thread.
 */
public final class ClimateFlatIndex {
    /**
     * Kept next to the values so that equal distances can compare the leaf objects themselves
     * through ClimateTieBreak.compareLeaves.
     */
    private final Object[] leaves;
    private final Object[] values;
    /** Per leaf, per parameter: min and max. */
    private final long[][] bounds;

    private ClimateFlatIndex(final Object[] leaves, final Object[] values, final long[][] bounds) {
        this.leaves = leaves;
        this.values = values;
        this.bounds = bounds;
    }

    /** Flattens the leaves of a {@code Climate.RTree} ({@code ParameterList.index}). */
    public static ClimateFlatIndex build(final Object rtree) {
        try {
            final List<Object> leaves = new ArrayList<>();
            collect(field(rtree.getClass(), "root").get(rtree), leaves);
            final Object[] values = new Object[leaves.size()];
            final long[][] bounds = new long[leaves.size()][];
            for (int i = 0; i < values.length; i++) {
                final Object leaf = leaves.get(i);
                values[i] = field(leaf.getClass(), "value").get(leaf);
                // parameterSpace is declared on the leaf's superclass, and getDeclaredField does
                // not search superclasses, so the lookup starts there.
                final Object[] space = (Object[]) field(leaf.getClass().getSuperclass(), "parameterSpace").get(leaf);
                // Layout per leaf is [min0, max0, min1, max1, ...]; n parameters give 2n longs.
                bounds[i] = new long[space.length * 2];
                for (int p = 0; p < space.length; p++) {
                    final Method min = space[p].getClass().getMethod("min");
                    final Method max = space[p].getClass().getMethod("max");
                    bounds[i][2 * p] = (long) min.invoke(space[p]);
                    bounds[i][2 * p + 1] = (long) max.invoke(space[p]);
                }
            }
            return new ClimateFlatIndex(leaves.toArray(), values, bounds);
        } catch (final ReflectiveOperationException exception) {
            // A renamed or moved field or method fails here when the index is built, not later as
            // a wrong biome.
            throw new IllegalStateException("Climate R-tree layout changed", exception);
        }
    }

    /** Adds the leaves under {@code node} in tree order; a node with a {@code children} array is a subtree. */
    private static void collect(final Object node, final List<Object> leaves) throws ReflectiveOperationException {
        // Superclasses are searched because children may be declared on a parent node class; the
        // first children field found marks the node as a subtree.
        for (Class<?> type = node.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (field.getName().equals("children")) {
                    field.setAccessible(true);
                    for (final Object child : (Object[]) field.get(node)) {
                        collect(child, leaves);
                    }
                    return;
                }
            }
        }
        // No class in the hierarchy declares children, so the node is a leaf.
        leaves.add(node);
    }

    private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The value of the leaf nearest to {@code target}: vanilla's distance (the squared distances outside each
     * range, summed), ties to the leaf that {@link ClimateTieBreak#compareLeaves} orders first.
     */
    public Object find(final Climate.TargetPoint target) {
        final long[] point = target.toParameterArray();
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        // Every leaf is scanned, so the answer does not depend on the tree's pruning or the order
        // of its children.
        for (int i = 0; i < this.leaves.length; i++) {
            long distance = 0L;
            for (int p = 0; p < point.length; p++) {
                final long min = this.bounds[i][2 * p];
                final long max = this.bounds[i][2 * p + 1];
                // Inside the range the distance is zero; for example, point 5 against range 10..20
                // adds (10 - 5)^2 = 25.
                final long outside = point[p] < min ? min - point[p] : point[p] > max ? point[p] - max : 0L;
                distance += outside * outside;
            }
            // best < 0 takes the first leaf whatever its distance; equal distances go to
            // compareLeaves, never to scan order.
            if (best < 0 || distance < bestDistance
                    || distance == bestDistance && ClimateTieBreak.compareLeaves(this.leaves[i], this.leaves[best]) < 0) {
                best = i;
                bestDistance = distance;
            }
        }
        // With no leaves, best stays -1 and this throws ArrayIndexOutOfBoundsException.
        return this.values[best];
    }
}
