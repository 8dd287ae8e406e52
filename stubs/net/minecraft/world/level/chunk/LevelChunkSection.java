// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/** A 16×16×16 section: 4096 block states, 4×4×4 biomes and the count of non-air blocks. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState previous = states.getAndSet(x, y, z, state);
        if (!previous.isAir()) {
            nonEmptyBlockCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    private void recalcBlockCounts() {
        short count = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.get(x, y, z).isAir()) {
                        count++;
                    }
                }
            }
        }
        nonEmptyBlockCount = count;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    /** The biome at quart coordinates (0..3 each). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Sets the 4×4×4 biomes from the resolver, starting at quart position (x, y, z). */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        // This stub writes the new biomes into the existing container, so a container fetched
        // earlier through getBiomes sees them; the game fills a freshly recreated container and
        // swaps it in.
        for (int dy = 0; dy < 4; dy++) {
            for (int dz = 0; dz < 4; dz++) {
                for (int dx = 0; dx < 4; dx++) {
                    biomes.getAndSet(dx, dy, dz, resolver.getNoiseBiome(x + dx, y + dy, z + dz, sampler));
                }
            }
        }
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
