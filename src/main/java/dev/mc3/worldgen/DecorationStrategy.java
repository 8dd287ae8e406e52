package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;

/** How cube rows are grouped for decoration over 3x3 column tiles. */
public enum DecorationStrategy {
    /** Several aligned rows decorated together per 3x3 group. */
    BATCH_GROUP,
    /** Each row decorated with a vertical halo around it. */
    HALO;

    /** Centre column of the 3x3 tile containing {@code column}. */
    public static ChunkPos tileAnchor(final ChunkPos column) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Lowest cube row decorated together with {@code cubeY}; identifies the group. */
    public int decorationMinCubeY(final int cubeY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Highest cube row decorated together with {@code cubeY}. */
    public int decorationMaxCubeY(final int cubeY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
