// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Random;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/** Generates the chunks of a level from its biome source. */
public abstract class ChunkGenerator {
    /** Codes any generator as its registered {@code type} plus that type's fields. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() ->
            BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch("type", ChunkGenerator::codec, Function.identity()));

    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * Places the features of the chunk's sections through {@code level}, from a random seeded by the level
     * seed and the section: a few coal ores in stone, and on grass at the surface a tree (its leaves ticked
     * and marked for post-processing), a torch and a chest.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        for (int sectionY = chunk.getMinSectionY(); sectionY <= chunk.getMaxSectionY(); sectionY++) {
            // This is seeded per level and section only. Minecraft seeds decoration per chunk and
            // feature, and places the biomes' features.
            Random random = new Random(level.getSeed() ^ SectionPos.asLong(pos.x(), sectionY, pos.z()) * 0x9E3779B97F4A7C15L);
            for (int i = 0; i < 4; i++) {
                BlockPos at = new BlockPos(pos.x() * 16 + random.nextInt(16), sectionY * 16 + random.nextInt(16),
                        pos.z() * 16 + random.nextInt(16));
                if (level.getBlockState(at) == Blocks.STONE.defaultBlockState()) {
                    level.setBlock(at, Blocks.COAL_ORE.defaultBlockState(), 2);
                }
            }
            for (int feature = 0; feature < 3; feature++) {
                int x = pos.x() * 16 + random.nextInt(16);
                int z = pos.z() * 16 + random.nextInt(16);
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                BlockPos at = new BlockPos(x, y, z);
                if (y >> 4 != sectionY || !level.getBlockState(at).isAir()
                        || level.getBlockState(new BlockPos(x, y - 1, z)) != Blocks.GRASS_BLOCK.defaultBlockState()) {
                    continue;
                }
                if (feature == 0) {
                    int height = 4 + random.nextInt(3);
                    for (int up = 0; up < height; up++) {
                        level.setBlock(new BlockPos(x, y + up, z), Blocks.OAK_LOG.defaultBlockState(), 2);
                    }
                    BlockPos top = new BlockPos(x, y + height, z);
                    level.setBlock(top, Blocks.OAK_LEAVES.defaultBlockState(), 2);
                    level.scheduleTick(top, Blocks.OAK_LEAVES, 1);
                    level.markPosForPostprocessing(top);
                } else {
                    level.setBlock(at, (feature == 1 ? Blocks.TORCH : Blocks.CHEST).defaultBlockState(), 2);
                    if (feature == 2) {
                        // The chest's block entity is made now, as a feature that fills it would.
                        level.getBlockEntity(at);
                    }
                }
            }
        }
    }
}
