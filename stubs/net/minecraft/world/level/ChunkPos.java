// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (only the members MC³ calls).
package net.minecraft.world.level;

/** A chunk column position (block coordinate >> 4 on x and z). */
public record ChunkPos(int x, int z) {
    /** The host's packing: x in the low 32 bits, z in the high 32 bits. */
    public long pack() {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
