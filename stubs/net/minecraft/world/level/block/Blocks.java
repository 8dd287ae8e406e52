// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (only the members MC³ calls).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(true, 0);

    private Blocks() {
    }
}
