// Stand-in for Minecraft's net.minecraft.world.level.block.Block (only the members MC³ calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** A block type with the properties its states report, and its default state. */
public class Block {
    private final boolean air;
    private final int lightDampening;
    private final BlockState defaultBlockState;

    public Block(boolean air, int lightDampening) {
        this.air = air;
        this.lightDampening = lightDampening;
        this.defaultBlockState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public boolean isAir() {
        return air;
    }

    public int lightDampening() {
        return lightDampening;
    }
}
