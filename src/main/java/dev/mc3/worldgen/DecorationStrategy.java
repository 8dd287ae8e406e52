package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;

/** How cube rows are grouped for decoration over 3x3 column tiles. */
public enum DecorationStrategy {
    /** Several aligned rows decorated together per 3x3 group: the rows of one terrain batch. */
    BATCH_GROUP,
    /** Each row decorated with a vertical halo around it. */
    HALO;

    /** Centre column of the 3x3 tile containing {@code column}; tiles start at multiples of three. */
    public static ChunkPos tileAnchor(final ChunkPos column) {
        // floorDiv keeps negative columns in the right tile: x = -1 gives floorDiv(-1, 3) = -1, so
        // the anchor is -3 + 1 = -2, the centre of tile -3..-1.
        return new ChunkPos(Math.floorDiv(column.x(), 3) * 3 + 1, Math.floorDiv(column.z(), 3) * 3 + 1);
    }

    /** Lowest cube row decorated together with {@code cubeY}; identifies the group. */
    public int decorationMinCubeY(final int cubeY) {
        return this == HALO ? cubeY : LayeredChunkGenerator.terrainBatchMinCubeY(cubeY);
    }

    /** Highest cube row decorated together with {@code cubeY}; the group stops at the top cube row. */
    public int decorationMaxCubeY(final int cubeY) {
        if (this == HALO) return cubeY;
        final int base = LayeredChunkGenerator.terrainBatchMinCubeY(cubeY);
        // terrainBatchRows caps the count at the top cube row, so the last group may hold fewer
        // than the usual rows.
        return base + LayeredChunkGenerator.terrainBatchRows(base) - 1;
    }
}
