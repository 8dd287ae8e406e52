// Stand-in for Minecraft's net.minecraft.core.QuartPos (only the members MC³ calls).
package net.minecraft.core;

/** Quarter-block (biome cell, 4 blocks) coordinates. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
