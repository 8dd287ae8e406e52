// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (only the members MC³ calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's blocks, each registered under its id. */
public final class Blocks {
    /**
     * Each block here has a single state, its default one; in the game, water, grass_block,
     * oak_log, oak_leaves and chest each have several states.
     */
    public static final Block AIR = register("air", new Block(true, 0));
    public static final Block DIRT = register("dirt", new Block(false, 15));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(false, 15));
    public static final Block WATER = register("water", new Block(false, 1));
    public static final Block STONE = register("stone", new Block(false, 15));
    public static final Block TORCH = register("torch", new Block(false, 0, 14));
    public static final Block COAL_ORE = register("coal_ore", new Block(false, 15));
    public static final Block OAK_LOG = register("oak_log", new Block(false, 15));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(false, 1));
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(false, 15));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", id), block);
    }
}
