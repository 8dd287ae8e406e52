// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Built-in density function kinds; the stand-in builds them in code only (they cannot be encoded). */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction interpolated(DensityFunction function) {
        return new Marker(Marker.Type.Interpolated, function);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new TwoArgument(true, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new TwoArgument(false, a, b);
    }

    /** The noise at (x * xzScale, y * yScale, z * xzScale). */
    public static DensityFunction noise(NormalNoise noise, double xzScale, double yScale) {
        return new Noise(noise, xzScale, yScale);
    }

    /** {@code fromValue} at and below {@code fromY}, {@code toValue} at and above {@code toY}, linear between. */
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    private interface BuiltInCode extends DensityFunction {
        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // Every density function here throws when asked for its codec, so none can be encoded.
            // In Minecraft, each built-in density function returns a codec.
            throw new UnsupportedOperationException("stand-in density functions are built in code");
        }
    }

    private record Constant(double value) implements BuiltInCode, DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }
    }

    private record Noise(NormalNoise noise, double xzScale, double yScale) implements BuiltInCode, DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }

        @Override
        public double minValue() {
            // These are fixed bounds of -1 and 1 in this stub. Minecraft takes a noise function's
            // bounds from the noise's own maximum value, which can lie outside that range.
            return -1.0;
        }

        @Override
        public double maxValue() {
            return 1.0;
        }
    }

    private record YClampedGradient(int fromY, int toY, double fromValue, double toValue)
            implements BuiltInCode, DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            double t = Math.clamp((context.blockY() - fromY) / (double) (toY - fromY), 0.0, 1.0);
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }
    }

    private record TwoArgument(boolean add, DensityFunction a, DensityFunction b) implements BuiltInCode {
        @Override
        public double compute(FunctionContext context) {
            return add ? a.compute(context) + b.compute(context) : a.compute(context) * b.compute(context);
        }

        @Override
        public double minValue() {
            return add ? a.minValue() + b.minValue() : Math.min(Math.min(a.minValue() * b.minValue(), a.minValue() * b.maxValue()),
                    Math.min(a.maxValue() * b.minValue(), a.maxValue() * b.maxValue()));
        }

        @Override
        public double maxValue() {
            return add ? a.maxValue() + b.maxValue() : Math.max(Math.max(a.minValue() * b.minValue(), a.minValue() * b.maxValue()),
                    Math.max(a.maxValue() * b.minValue(), a.maxValue() * b.maxValue()));
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return new TwoArgument(add, a.mapAll(visitor), b.mapAll(visitor));
        }
    }

    /** A function that marks a wrapped function for caching or interpolation. */
    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();
    }

    /**
     * A marked function. The stand-in computes the wrapped function point by point: it keeps no caches and
     * no cell interpolation.
     */
    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked, BuiltInCode {
        @Override
        public double compute(FunctionContext context) {
            return wrapped.compute(context);
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public DensityFunction mapChildren(Visitor visitor) {
            return new Marker(type, wrapped.mapAll(visitor));
        }

        public enum Type {
            Interpolated("interpolated"),
            FlatCache("flat_cache"),
            Cache2D("cache_2d"),
            CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            public String getSerializedName() {
                return name;
            }
        }
    }
}
