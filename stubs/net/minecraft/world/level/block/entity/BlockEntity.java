// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (only the members MC³ calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Extra data at one block position, of a registered type. */
public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private final BlockState blockState;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos worldPosition, BlockState blockState) {
        this.type = type;
        this.worldPosition = worldPosition;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The block entity's own data, without its id and position (a fresh one has none). */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        return data.copy();
    }

    /** Makes the block entity that a saved tag describes: the type its {@code id} names, at pos, with the
     * tag's data; null when no type has that id. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
            HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) {
            return null;
        }
        BlockEntity blockEntity = new BlockEntity(type, pos, state);
        blockEntity.data = tag.copy();
        // Only id is dropped, so position keys in the tag come back from saveWithoutMetadata.
        // Minecraft's version leaves them out.
        blockEntity.data.remove("id");
        return blockEntity;
    }
}
