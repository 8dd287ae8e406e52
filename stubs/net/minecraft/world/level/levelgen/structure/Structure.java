// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (only the members MC³ calls).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A kind of structure (village, fortress, ...); compared by identity. The plain kind here is one box-shaped
 * piece of a fixed size whose bottom lies at a fixed block Y, started at the north-west corner of its chunk.
 */
public class Structure {
    private final HolderSet<Biome> biomes;
    private final int startY;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    public Structure(HolderSet<Biome> biomes, int startY, int sizeX, int sizeY, int sizeZ) {
        this.biomes = biomes;
        this.startY = startY;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    /** The biomes the structure may start in. */
    public HolderSet<Biome> biomes() {
        return biomes;
    }

    /**
     * The start of this structure in the chunk, or {@link StructureStart#INVALID_START} when its bottom lies
     * outside the height range or the biome at the piece's bottom centre is not valid.
     */
    public StructureStart generate(Holder<Structure> selected, ResourceKey<Level> level, RegistryAccess registryAccess,
            ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
            StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        // Only the chunk, height range and biome check are used. The seed, generator, template and
        // registry arguments are ignored, whereas Minecraft builds a seeded generation context
        // from them.
        int x = chunkPos.x() * 16;
        int z = chunkPos.z() * 16;
        if (startY < heightAccessor.getMinY() || startY > heightAccessor.getMaxY()
                || !validBiome.test(biomeSource.getNoiseBiome(QuartPos.fromBlock(x + sizeX / 2),
                        QuartPos.fromBlock(startY), QuartPos.fromBlock(z + sizeZ / 2), randomState.sampler()))) {
            return StructureStart.INVALID_START;
        }
        BoundingBox box = new BoundingBox(x, startY, z, x + sizeX - 1, startY + sizeY - 1, z + sizeZ - 1);
        return new StructureStart(selected.value(), chunkPos, references, List.of(new StructurePiece(box)));
    }
}
