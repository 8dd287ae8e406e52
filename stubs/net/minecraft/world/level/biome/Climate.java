// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (only the members MC³ calls).
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.jspecify.annotations.Nullable;

/** Climate parameters that pick biomes: points, ranges and the R-tree that finds the nearest range. */
public final class Climate {
    private Climate() {
    }

    private static long quantize(float value) {
        return (long) (value * 10000.0F);
    }

    /** The ranges a biome covers, one per parameter. */
    public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness) {
        // Minecraft adds a seventh parameter, the offset; this stub keeps six, so its points and
        // targets carry no offset.
        return new ParameterPoint(new Parameter[] {temperature, humidity, continentalness, erosion, depth, weirdness});
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new TargetPoint(quantize(temperature), quantize(humidity), quantize(continentalness), quantize(erosion),
                quantize(depth), quantize(weirdness));
    }

    /** A quantized climate point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
        public long[] toParameterArray() {
            return new long[] {temperature, humidity, continentalness, erosion, depth, weirdness};
        }
    }

    /** The density functions that give the climate at a position. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
    }

    /** An inclusive range of one quantized parameter. */
    public record Parameter(long min, long max) {
        public static Parameter span(float min, float max) {
            return new Parameter(quantize(min), quantize(max));
        }

        /** How far {@code value} lies outside the range. */
        long distance(long value) {
            return value < min ? min - value : value > max ? value - max : 0L;
        }
    }

    /** The ranges of the six parameters that a biome covers. */
    public record ParameterPoint(Parameter[] parameterSpace) {
    }

    /** How far a node of the tree lies from a target. */
    @FunctionalInterface
    public interface DistanceMetric<T> {
        long distance(RTree.Node<T> node, long[] target);
    }

    /** Values by parameter ranges, searched for the one nearest to a target. */
    public static class ParameterList<T> {
        private final RTree<T> index;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            this.index = RTree.create(values);
        }

        public T findValueIndex(TargetPoint target) {
            return index.search(target, RTree.Node::distance);
        }
    }

    /** A tree of parameter ranges: leaves hold values, subtrees hold up to six children and their bounding ranges. */
    static final class RTree<T> {
        private static final int CHILDREN_PER_NODE = 6;
        private final Node<T> root;

        private RTree(Node<T> root) {
            this.root = root;
        }

        /** Groups the leaves, in the order given, into subtrees of up to six children, level by level. */
        static <T> RTree<T> create(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Need at least one value to build the search tree.");
            }
            List<Node<T>> nodes = new ArrayList<>();
            for (Pair<ParameterPoint, T> value : values) {
                nodes.add(new Leaf<>(value.getFirst(), value.getSecond()));
            }
            // Leaves are grouped in the order given. Minecraft sorts children by parameter when it
            // builds the tree, so ties between equally near leaves may resolve differently.
            while (nodes.size() > 1) {
                List<Node<T>> parents = new ArrayList<>();
                for (int i = 0; i < nodes.size(); i += CHILDREN_PER_NODE) {
                    parents.add(new SubTree<>(nodes.subList(i, Math.min(nodes.size(), i + CHILDREN_PER_NODE))));
                }
                nodes = parents;
            }
            return new RTree<>(nodes.getFirst());
        }

        T search(TargetPoint target, DistanceMetric<T> metric) {
            // This starts with no candidate. Minecraft's search starts from the last result found
            // on the same thread.
            return root.search(target.toParameterArray(), null, metric).value;
        }

        abstract static class Node<T> {
            protected final Parameter[] parameterSpace;

            protected Node(Parameter[] parameterSpace) {
                this.parameterSpace = parameterSpace;
            }

            protected abstract Leaf<T> search(long[] target, @Nullable Leaf<T> candidate, DistanceMetric<T> metric);

            /** The sum of the squared distances outside each range. */
            protected long distance(long[] target) {
                long sum = 0L;
                for (int i = 0; i < parameterSpace.length; i++) {
                    long d = parameterSpace[i].distance(target[i]);
                    sum += d * d;
                }
                return sum;
            }
        }

        static final class Leaf<T> extends Node<T> {
            final T value;

            Leaf(ParameterPoint point, T value) {
                super(point.parameterSpace());
                this.value = value;
            }

            @Override
            protected Leaf<T> search(long[] target, @Nullable Leaf<T> candidate, DistanceMetric<T> metric) {
                return this;
            }
        }

        static final class SubTree<T> extends Node<T> {
            final Node<T>[] children;

            @SuppressWarnings("unchecked")
            SubTree(List<Node<T>> children) {
                super(bounds(children));
                this.children = children.toArray(new Node[0]);
            }

            private static Parameter[] bounds(List<? extends Node<?>> children) {
                Parameter[] bounds = children.getFirst().parameterSpace.clone();
                for (Node<?> child : children) {
                    for (int i = 0; i < bounds.length; i++) {
                        bounds[i] = new Parameter(Math.min(bounds[i].min(), child.parameterSpace[i].min()),
                                Math.max(bounds[i].max(), child.parameterSpace[i].max()));
                    }
                }
                return bounds;
            }

            /** Visits the children that may hold a nearer leaf; of equal distances the first one found stays. */
            @Override
            protected Leaf<T> search(long[] target, @Nullable Leaf<T> candidate, DistanceMetric<T> metric) {
                long best = candidate == null ? Long.MAX_VALUE : metric.distance(candidate, target);
                Leaf<T> result = candidate;
                for (Node<T> child : children) {
                    long childDistance = metric.distance(child, target);
                    if (best > childDistance) {
                        Leaf<T> leaf = child.search(target, result, metric);
                        long leafDistance = child == leaf ? childDistance : metric.distance(leaf, target);
                        if (best > leafDistance) {
                            best = leafDistance;
                            result = leaf;
                        }
                    }
                }
                return result;
            }
        }
    }
}
