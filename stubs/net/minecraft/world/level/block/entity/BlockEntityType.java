// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (only the members MC³ calls).
package net.minecraft.world.level.block.entity;

/** The registered type of a block entity. */
public class BlockEntityType<T extends BlockEntity> {
}
