// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (only the members MC³ calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The registered type of a block entity. */
public class BlockEntityType<T extends BlockEntity> {
    /**
     * It has no factory or valid blocks, unlike Minecraft's.
     */
    public static final BlockEntityType<BlockEntity> CHEST = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("minecraft", "chest"), new BlockEntityType<>());
}
