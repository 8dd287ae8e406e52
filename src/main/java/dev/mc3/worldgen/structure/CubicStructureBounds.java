package dev.mc3.worldgen.structure;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Inclusive block bounds of a structure start, clipped to the cubic world. */
public record CubicStructureBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** The box clipped to the world's block range on all axes; empty when nothing remains. */
    public static Optional<CubicStructureBounds> fromClippedToWorld(final BoundingBox box) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
