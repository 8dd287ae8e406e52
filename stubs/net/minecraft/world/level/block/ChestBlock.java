// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock (only the members MC³ calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: a block whose states carry a chest block entity. */
public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock() {
        super(false, 0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This is a plain BlockEntity of the chest type, where Minecraft makes a ChestBlockEntity.
        return new BlockEntity(BlockEntityType.CHEST, pos, state);
    }
}
