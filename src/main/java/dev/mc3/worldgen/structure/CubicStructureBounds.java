package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Inclusive block bounds of a structure start, clipped to the cubic world. */
public record CubicStructureBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** The box clipped to the world's block range on all axes; empty when nothing remains. */
    public static Optional<CubicStructureBounds> fromClippedToWorld(final BoundingBox box) {
        // Tested on the unclipped box: clipping first would pull a box lying wholly outside onto
        // the border and index it.
        if (box.maxX() < CubePos.MIN_BLOCK_COORDINATE || box.minX() > CubePos.MAX_BLOCK_COORDINATE
                || box.maxY() < CubePos.MIN_BLOCK_COORDINATE || box.minY() > CubePos.MAX_BLOCK_COORDINATE
                || box.maxZ() < CubePos.MIN_BLOCK_COORDINATE || box.minZ() > CubePos.MAX_BLOCK_COORDINATE) {
            return Optional.empty();
        }
        return Optional.of(new CubicStructureBounds(clip(box.minX()), clip(box.minY()), clip(box.minZ()),
                clip(box.maxX()), clip(box.maxY()), clip(box.maxZ())));
    }

    private static int clip(final int block) {
        // Each coordinate is clamped on its own, so the clipped box never exceeds the world's
        // block range.
        return Math.clamp(block, CubePos.MIN_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE);
    }

    /** The lowest cube the bounds reach on every axis. */
    public CubePos minCube() {
        return CubePos.ofBlock(this.minX, this.minY, this.minZ);
    }

    /** The highest cube the bounds reach on every axis. */
    public CubePos maxCube() {
        return CubePos.ofBlock(this.maxX, this.maxY, this.maxZ);
    }
}
