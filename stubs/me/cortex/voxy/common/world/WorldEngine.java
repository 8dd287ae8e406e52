// Stand-in for Voxy's me.cortex.voxy.common.world.WorldEngine (only the members MC³ calls).
package me.cortex.voxy.common.world;

public class WorldEngine {
    // Stock key layout: lvl 4 bits at 60, y 8 bits at 52, z 24 bits at 28, x 24 bits at 4.
    public static long getWorldSectionId(int lvl, int x, int y, int z) {
        return ((long) lvl << 60) | ((long) (y & 0xFF) << 52) | ((long) (z & 0xFFFFFF) << 28) | ((long) (x & 0xFFFFFF) << 4);
    }

    public static int getX(long id) {
        return (int) ((id << 36) >> 40);
    }

    public static int getY(long id) {
        return (int) ((id << 4) >> 56);
    }

    public static int getZ(long id) {
        return (int) ((id << 12) >> 40);
    }
}
