// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper (only the members MC³ calls).
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import net.minecraft.world.level.block.state.BlockState;

/** DH's wrapper of a Minecraft block state; equal when the states are. */
public record BlockStateWrapper(BlockState blockState) implements IBlockStateWrapper {
    @Override
    public boolean isAir() {
        return this.blockState.isAir();
    }
}
