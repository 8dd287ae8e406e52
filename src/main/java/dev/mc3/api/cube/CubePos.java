package dev.mc3.api.cube;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The position of one 16×16×16 cube: x and z are chunk coordinates, y is the section index.
 */
public record CubePos(int x, int y, int z) {
    /** The lowest cube coordinate: the block limit of ±30,000,000 divided by 16. */
    public static final int MIN_CUBE_COORDINATE = -1_875_000;
    /**
     * 29,999,999 >> 4, the highest block limit divided by 16.
     */
    public static final int MAX_CUBE_COORDINATE = 1_874_999;
    public static final int MIN_BLOCK_COORDINATE = -30_000_000;
    public static final int MAX_BLOCK_COORDINATE = 29_999_999;

    public static CubePos of(int x, int y, int z) {
        return new CubePos(x, y, z);
    }

    /** The cube that holds the block: floor division by 16. */
    public static CubePos ofBlock(int blockX, int blockY, int blockZ) {
        // The arithmetic shift floors negatives too: block -1 is in cube -1, block -17 in cube -2.
        return new CubePos(blockX >> 4, blockY >> 4, blockZ >> 4);
    }

    public static boolean isCubeCoordinate(int value) {
        return value >= MIN_CUBE_COORDINATE && value <= MAX_CUBE_COORDINATE;
    }

    public static boolean isBlockCoordinate(int value) {
        return value >= MIN_BLOCK_COORDINATE && value <= MAX_BLOCK_COORDINATE;
    }

    public static boolean isInBounds(int x, int y, int z) {
        return isCubeCoordinate(x) && isCubeCoordinate(y) && isCubeCoordinate(z);
    }

    /** The 12-bit index of a block inside its cube, y then z then x, as a section orders its cells. */
    public static short packLocal(int localX, int localY, int localZ) {
        // Only the low four bits of each value count. Local (3, 5, 7) packs to 5<<8 | 7<<4 | 3 =
        // 1395.
        return (short) ((localY & 15) << 8 | (localZ & 15) << 4 | (localX & 15));
    }

    /** The neighbour at the offset, or empty when it leaves the world's cube range. */
    public Optional<CubePos> tryOffset(int dx, int dy, int dz) {
        // Widened to long so that an offset near the int limits cannot wrap back into a valid
        // coordinate.
        long nx = (long) x + dx;
        long ny = (long) y + dy;
        long nz = (long) z + dz;
        // The narrowing check is needed because a long outside the int range could cast to an int
        // inside the bounds.
        if (nx != (int) nx || ny != (int) ny || nz != (int) nz || !isInBounds((int) nx, (int) ny, (int) nz)) {
            return Optional.empty();
        }
        return Optional.of(new CubePos((int) nx, (int) ny, (int) nz));
    }

    public static CubePos read(FriendlyByteBuf buf) {
        // Read in the same x, y, z order that write uses.
        return new CubePos(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
    }
}
