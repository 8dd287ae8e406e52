// Stand-in for Minecraft's net.minecraft.core.BlockPos (only the members MC³ calls).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An integer block position. */
public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int PACKED_HORIZONTAL_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 64 - 2 * PACKED_HORIZONTAL_LENGTH;
    private static final long PACKED_X_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_HORIZONTAL_LENGTH;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    /** Packs 26 bits of x, 12 bits of y and 26 bits of z, x highest. */
    public static long asLong(int x, int y, int z) {
        return (x & PACKED_X_MASK) << X_OFFSET | (y & PACKED_Y_MASK) | (z & PACKED_Z_MASK) << Z_OFFSET;
    }

    public static BlockPos of(long packed) {
        return new BlockPos(
            (int) (packed >> X_OFFSET),
            (int) (packed << (64 - PACKED_Y_LENGTH) >> (64 - PACKED_Y_LENGTH)),
            (int) (packed << (64 - X_OFFSET) >> (64 - PACKED_HORIZONTAL_LENGTH)));
    }

    /**
     * Offsets in square rings of growing radius around {@code center}, in the plane of the two
     * directions; the center first. The same mutable position is returned by each step.
     */
    public static Iterable<MutableBlockPos> spiralAround(BlockPos center, int radius, Direction first, Direction second) {
        if (first.getAxis() == second.getAxis()) {
            throw new IllegalStateException("The two directions cannot be on the same axis");
        }
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int ring;
            private int index;

            @Override
            public boolean hasNext() {
                return ring <= radius;
            }

            @Override
            public MutableBlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                int a;
                int b;
                if (ring == 0) {
                    a = 0;
                    b = 0;
                } else {
                    int side = 2 * ring;
                    int leg = index / side;
                    int step = index % side;
                    switch (leg) {
                        case 0 -> { a = -ring + step; b = -ring; }
                        case 1 -> { a = ring; b = -ring + step; }
                        case 2 -> { a = ring - step; b = ring; }
                        default -> { a = -ring; b = ring - step; }
                    }
                }
                cursor.set(
                    center.getX() + a * first.getStepX() + b * second.getStepX(),
                    center.getY() + a * first.getStepY() + b * second.getStepY(),
                    center.getZ() + a * first.getStepZ() + b * second.getStepZ());
                index++;
                if (ring == 0 || index == 8 * ring) {
                    ring++;
                    index = 0;
                }
                return cursor;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlockPos other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A block position that can be moved. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
