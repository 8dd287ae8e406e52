package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Solves block light inside one 16x16x16 cube from its emitters and the light entering its faces. */
public final class CubeLocalLightSolver {
    /**
     * Cached because values() returns a fresh array on each call. Its order matches
     * Direction.ordinal(), which indexes the face slots.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private CubeLocalLightSolver() {}

    /** Light entering this cube's cell at {@code (x, y, z)} across one face. */
    @FunctionalInterface
    public interface FaceLight {
        /**
         * Called once per cell of the face's layer. Values above 15 are clamped, and values of 0
         * or below seed nothing.
         */
        int light(int x, int y, int z);
    }

    /** The light entering the cube across its faces. */
    public static final class BoundaryConditions {
        /** Incoming light per face, by {@link Direction#ordinal()}; null where nothing enters. */
        private final FaceLight[] faces;

        private BoundaryConditions(final FaceLight[] faces) {
            this.faces = faces;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Collects the resolved incoming light per face. */
        public static final class Builder {
            private final FaceLight[] faces = new FaceLight[DIRECTIONS.length];

            private Builder() {}

            /** Sets the incoming light across {@code face}. */
            public Builder resolved(final Direction face, final FaceLight light) {
                // A later call for the same face replaces the earlier one.
                this.faces[face.ordinal()] = Objects.requireNonNull(light, "light");
                return this;
            }

            public BoundaryConditions build() {
                // Cloned so that later builder calls cannot change a conditions object that is
                // already built.
                return new BoundaryConditions(this.faces.clone());
            }
        }
    }

    /** A solved block light layer. */
    public static final class Result {
        private final byte[] packed;

        private Result(final byte[] packed) {
            this.packed = packed;
        }

        /** The light as a fresh 2048-byte array in DataLayer layout. */
        public byte[] packedCopy() {
            // Cloned so callers cannot alter the stored layer.
            return this.packed.clone();
        }
    }

    /** Flood-fills block light within the cube from its emitters and the boundary light. */
    public static Result solveBlockLight(final CubePos position, final LevelChunkSection section,
            final BoundaryConditions boundaries) {
        Objects.requireNonNull(position, "position");
        // Cells are indexed y << 8 | z << 4 | x, as in the host's DataLayer.
        final int[] light = new int[4096];
        // Each cell's loss is the cost of entering it, not of leaving it.
        final int[] loss = new int[4096];
        // One bucket per level, drained from 15 down: a cell spreads only once at its final level.
        final IntArrayList[] buckets = new IntArrayList[16];
        for (int level = 0; level < 16; level++) {
            buckets[level] = new IntArrayList();
        }
        for (int index = 0; index < 4096; index++) {
            final BlockState state = section.getBlockState(index & 15, index >> 8, index >> 4 & 15);
            // Light always loses at least 1 per step, even through air.
            loss[index] = Math.max(1, state.getLightDampening());
            // Emission and boundary light both go through seed, which keeps the brighter value, so
            // their order does not change the result.
            seed(light, buckets, index, state.getLightEmission());
        }
        for (final Direction face : DIRECTIONS) {
            final FaceLight incoming = boundaries.faces[face.ordinal()];
            if (incoming == null) {
                continue;
            }
            // The face's own layer of cells: x 0 for west, x 15 for east, and so on.
            final int edge = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? 15 : 0;
            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < 16; b++) {
                    final int x = face.getStepX() != 0 ? edge : a;
                    // The two free axes take a and b. On an X face, y is a and z is b. On a Y
                    // face, x is a and z is b. On a Z face, x is a and y is b.
                    final int y = face.getStepY() != 0 ? edge : face.getStepX() != 0 ? a : b;
                    final int z = face.getStepZ() != 0 ? edge : b;
                    seed(light, buckets, y << 8 | z << 4 | x, incoming.light(x, y, z));
                }
            }
        }
        // Levels 1 and 0 are not drained, because every loss is at least 1 and seed ignores
        // results of 0 or below.
        for (int level = 15; level > 1; level--) {
            final IntArrayList bucket = buckets[level];
            // The size is re-read on each pass. Spreading from this level only adds to lower
            // buckets, so this bucket does not grow while it drains.
            for (int i = 0; i < bucket.size(); i++) {
                final int index = bucket.getInt(i);
                // A cell raised again after it was queued spreads from its higher bucket instead.
                if (light[index] != level) {
                    continue;
                }
                final int x = index & 15;
                final int y = index >> 8;
                final int z = index >> 4 & 15;
                for (final Direction step : DIRECTIONS) {
                    final int nx = x + step.getStepX();
                    final int ny = y + step.getStepY();
                    final int nz = z + step.getStepZ();
                    // A coordinate of -1 or 16 has bits above the low four set, so the step leaves
                    // the cube and that neighbour is not lit here.
                    if ((nx | ny | nz) >>> 4 != 0) {
                        continue;
                    }
                    final int next = ny << 8 | nz << 4 | nx;
                    // Example: level 14 entering a cell with dampening 3 gives 11; entering air
                    // gives 13.
                    seed(light, buckets, next, level - loss[next]);
                }
            }
        }
        final byte[] packed = new byte[2048];
        for (int index = 0; index < 4096; index++) {
            // Even indices take the low nibble, odd ones the high nibble.
            packed[index >> 1] |= (byte) (light[index] << ((index & 1) << 2));
        }
        return new Result(packed);
    }

    /** Raises a cell to {@code level} (clamped to 15) if that is brighter, queueing it to spread. */
    private static void seed(final int[] light, final IntArrayList[] buckets, final int index, final int level) {
        // The clamp keeps the bucket index within 0..15. Negative levels fail the comparison
        // before any bucket is indexed.
        final int clamped = Math.min(15, level);
        if (clamped > light[index]) {
            light[index] = clamped;
            buckets[clamped].add(index);
        }
    }
}
