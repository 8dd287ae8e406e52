package dev.mc3.server;

import dev.mc3.server.storage.StoredBlockEntity;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Converts block entities to their cube-local stored form. */
final class CubeBlockEntities {
    private CubeBlockEntities() {}

    /** Stores a block entity at a packed local position, with its type id and NBT without metadata. */
    static StoredBlockEntity save(short localPosition, BlockEntity blockEntity, HolderLookup.Provider registries) {
        // getKey gives null for an unregistered type; requireNonNull turns that into an error
        // naming the cause. The local position and type id are stored beside the tag, which is
        // saved without metadata.
        return new StoredBlockEntity(localPosition,
            Objects.requireNonNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()),
                "Unregistered block entity type"),
            blockEntity.saveWithoutMetadata(registries));
    }
}
