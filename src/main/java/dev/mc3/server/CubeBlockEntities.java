package dev.mc3.server;

import dev.mc3.server.storage.StoredBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Converts block entities to their cube-local stored form. */
final class CubeBlockEntities {
    private CubeBlockEntities() {}

    /** Stores a block entity at a packed local position, with its type id and NBT without metadata. */
    static StoredBlockEntity save(short localPosition, BlockEntity blockEntity, HolderLookup.Provider registries) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
