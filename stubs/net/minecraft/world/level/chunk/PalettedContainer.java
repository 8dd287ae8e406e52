// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import java.util.Arrays;

/** A cube of size³ values (16³ block states or 4³ biomes), indexed y, z, x as the host does. */
public class PalettedContainer<T> {
    private final int sizeBits;
    /**
     * One slot per value; Minecraft's container packs palette indexes into bits instead.
     */
    private final Object[] values;

    /** @param sizeBits 4 for a 16-wide block container, 2 for a 4-wide biome container */
    public PalettedContainer(int sizeBits, T initial) {
        this.sizeBits = sizeBits;
        this.values = new Object[1 << (3 * sizeBits)];
        Arrays.fill(values, initial);
    }

    private PalettedContainer(int sizeBits, Object[] values) {
        this.sizeBits = sizeBits;
        this.values = values;
    }

    private int index(int x, int y, int z) {
        return (y << sizeBits | z) << sizeBits | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public synchronized T getAndSet(int x, int y, int z, T value) {
        int index = index(x, y, z);
        T previous = (T) values[index];
        values[index] = value;
        return previous;
    }

    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(sizeBits, values.clone());
    }
}
