// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

/** A function of block position giving a terrain density. */
public interface DensityFunction {
    double compute(FunctionContext context);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** This function with each direct child replaced by {@code child.mapAll(visitor)}. */
    DensityFunction mapChildren(Visitor visitor);

    /** Maps the children first, then applies the visitor to the result. */
    default DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(mapChildren(visitor));
    }

    /** Rewrites functions of a tree. */
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    /** The position a function is computed at. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** A function without children. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction mapChildren(Visitor visitor) {
            return this;
        }
    }
}
