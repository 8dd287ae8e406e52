// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The noise generator: terrain from the random state's final density, then surface and carvers. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(g -> g.settings.value()))
            .apply(i, (biomes, settings) -> new NoiseBasedChunkGenerator(biomes, Holder.direct(settings))));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /**
     * Fills the chunk within the noise range: stone where the final density is positive, water below the
     * sea level, air elsewhere. The stand-in fills on the calling thread.
     */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        NoiseGeneratorSettings generator = settings.value();
        DensityFunction density = randomState.router().finalDensity();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        int minY = Math.max(chunk.getMinY(), generator.noiseSettings().minY());
        int maxY = Math.min(chunk.getMaxY(), generator.noiseSettings().minY() + generator.noiseSettings().height() - 1);
        for (int y = minY; y <= maxY; y++) {
            LevelChunkSection section = chunk.getSections()[(y >> 4) - chunk.getMinSectionY()];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Each block samples the density on its own here. Minecraft evaluates it
                    // through per-cell interpolation sized by the noise settings.
                    double d = density.compute(new DensityFunction.SinglePointContext(
                            chunk.getPos().x() * 16 + x, y, chunk.getPos().z() * 16 + z));
                    // There are no aquifers here, so every non-positive density below sea level
                    // gives water. Minecraft's aquifers can also leave air or place other fluids
                    // there.
                    BlockState state = d > 0.0 ? stone : y < generator.seaLevel() ? water : null;
                    if (state != null) {
                        section.setBlockState(x, y & 15, z, state);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The plain surface pass of the random state's surface system. */
    public void buildSurface(StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        randomState.surfaceSystem().buildSurface(chunk);
    }

    /** The plain carver: tunnels of air where two seeded noises are both near zero (water is left alone). */
    public void applyCarvers(long seed, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        // This stub ignores the random state and structures. Minecraft's carvers come from each
        // biome's generation settings.
        NormalNoise a = new NormalNoise(seed ^ 0x5DEECE66DL);
        NormalNoise b = new NormalNoise(seed ^ 0x2545F4914F6CDD1DL);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int y = chunk.getMinY(); y <= chunk.getMaxY(); y++) {
            LevelChunkSection section = chunk.getSections()[(y >> 4) - chunk.getMinSectionY()];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int bx = chunk.getPos().x() * 16 + x;
                    int bz = chunk.getPos().z() * 16 + z;
                    BlockState state = section.getBlockState(x, y & 15, z);
                    if (!state.isAir() && state != water
                            && Math.abs(a.getValue(bx / 32.0, y / 24.0, bz / 32.0)) < 0.06
                            && Math.abs(b.getValue(bx / 32.0, y / 24.0, bz / 32.0)) < 0.06) {
                        section.setBlockState(x, y & 15, z, air);
                    }
                }
            }
        }
    }
}
