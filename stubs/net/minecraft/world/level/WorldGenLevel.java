// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (only the members MC³ calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/** The level that world generation decorates: blocks, block entities, heights and scheduled ticks. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    BlockState getBlockState(BlockPos pos);

    /** Sets a block; false when the position cannot be written. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    /** First Y above the top of the column's terrain, by heightmap kind. */
    int getHeight(Heightmap.Types type, int x, int z);

    /** Schedules a tick of {@code block} at {@code pos}, {@code delay} game ticks from now. */
    void scheduleTick(BlockPos pos, Block block, int delay);

    /** Marks a position whose block is updated when its chunk is finished. */
    void markPosForPostprocessing(BlockPos pos);
}
