// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (only the members MC³ calls).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(true, 0);
    public static final Block DIRT = new Block(false, 15);
    public static final Block GRASS_BLOCK = new Block(false, 15);
    public static final Block WATER = new Block(false, 1);
    public static final Block STONE = new Block(false, 15);
    public static final Block TORCH = new Block(false, 0, 14);

    private Blocks() {
    }
}
