package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import net.minecraft.core.Direction;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Solves block light inside one 16x16x16 cube from its emitters and the light entering its faces. */
public final class CubeLocalLightSolver {
    private CubeLocalLightSolver() {}

    /** Light entering this cube's cell at {@code (x, y, z)} across one face. */
    @FunctionalInterface
    public interface FaceLight {
        int light(int x, int y, int z);
    }

    /** The light entering the cube across its faces. */
    public static final class BoundaryConditions {
        private BoundaryConditions() {}

        public static Builder builder() {
            throw new UnsupportedOperationException("MC3-TODO");
        }

        /** Collects the resolved incoming light per face. */
        public static final class Builder {
            private Builder() {}

            /** Sets the incoming light across {@code face}. */
            public Builder resolved(Direction face, FaceLight light) {
                throw new UnsupportedOperationException("MC3-TODO");
            }

            public BoundaryConditions build() {
                throw new UnsupportedOperationException("MC3-TODO");
            }
        }
    }

    /** A solved block light layer. */
    public static final class Result {
        private Result() {}

        /** The light as a fresh 2048-byte array in DataLayer layout. */
        public byte[] packedCopy() {
            throw new UnsupportedOperationException("MC3-TODO");
        }
    }

    /** Flood-fills block light within the cube from its emitters and the boundary light. */
    public static Result solveBlockLight(CubePos position, LevelChunkSection section, BoundaryConditions boundaries) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
