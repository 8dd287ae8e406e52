// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

/** A section's light: 4096 nibbles in 2048 bytes, index y<<8 | z<<4 | x, low nibble first. */
public class DataLayer {
    public static final int SIZE = 2048;
    private byte @Nullable [] data;

    /**
     * Every nibble reads 0. Minecraft's DataLayer can also be made with another default value.
     */
    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        }
        this.data = data;
    }

    private static int getIndex(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int index = getIndex(x, y, z);
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        byte[] bytes = getData();
        int index = getIndex(x, y, z);
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }

    /** True while no byte array has been allocated (every value reads 0). */
    public boolean isEmpty() {
        return data == null;
    }
}
