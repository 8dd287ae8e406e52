package dev.mc3.worldgen;

import net.minecraft.world.level.biome.Climate;

/** Flattened climate R-tree leaves answering nearest-leaf lookups with deterministic ties; called from patched bytecode. */
public final class ClimateFlatIndex {
    private ClimateFlatIndex() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Flattens the leaves of a {@code Climate.RTree} ({@code ParameterList.index}). */
    public static ClimateFlatIndex build(final Object rtree) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The value of the leaf nearest to {@code target}. */
    public Object find(final Climate.TargetPoint target) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
