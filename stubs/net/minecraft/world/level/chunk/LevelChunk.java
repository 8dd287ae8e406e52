// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import dev.mc3.client.ColumnSlotHolder;
import dev.mc3.client.ColumnSlotProbe;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** A fully generated chunk column living in a level, with its block entities. It holds the probe of the
 * client storage slot it was put in, as MC³'s ClientColumnSlotMixin has it do. */
public class LevelChunk extends ChunkAccess implements ColumnSlotHolder {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private @Nullable ColumnSlotProbe slotProbe;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.palettedContainerFactory(), null);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Stored as given. Minecraft first checks the block there, sets the level and marks a
        // replaced entity removed.
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    @Override
    public @Nullable ColumnSlotProbe mc3$slotProbe() {
        return slotProbe;
    }

    @Override
    public void mc3$setSlotProbe(ColumnSlotProbe probe) {
        slotProbe = probe;
    }
}
