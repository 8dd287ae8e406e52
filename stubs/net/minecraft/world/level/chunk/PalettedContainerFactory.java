// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Makes the block-state and biome containers of fresh sections, filled with their defaults. */
public class PalettedContainerFactory {
    private final BlockState defaultBlockState;
    private final @Nullable Holder<Biome> defaultBiome;

    public PalettedContainerFactory(BlockState defaultBlockState, @Nullable Holder<Biome> defaultBiome) {
        this.defaultBlockState = defaultBlockState;
        this.defaultBiome = defaultBiome;
    }

    /** Air-filled block containers; biome containers start empty (no biome looked up). */
    public static PalettedContainerFactory create(RegistryAccess registryAccess) {
        // Ignores registryAccess and leaves the biome null; Minecraft's factory takes a default
        // biome from the registry.
        return new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), null);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(4, defaultBlockState);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(2, defaultBiome);
    }
}
