// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (only the members MC³ calls).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** One state of a block; compared by identity like the host's. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.isAir();
    }

    public int getLightDampening() {
        return block.lightDampening();
    }

    public int getLightEmission() {
        return block.lightEmission();
    }
}
