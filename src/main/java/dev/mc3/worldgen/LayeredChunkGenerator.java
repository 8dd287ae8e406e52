package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** Chunk generator of a cubic world built from a stack of layers, each generated in its own space, cube by cube. */
public class LayeredChunkGenerator extends ChunkGenerator {
    /** A finished cube: terrain, decoration, light, block entities and ticks (layer index -1 for a gap). */
    public record GeneratedFullCube(
            CubePos position,
            int layerIndex,
            LevelChunkSection section,
            ShortList postProcessing,
            byte @Nullable [] skyLight,
            byte[] blockLight,
            List<StoredBlockEntity> blockEntities,
            List<StoredTick> blockTicks,
            List<StoredTick> fluidTicks,
            ChunkStatus status) {
    }

    /** A cube of terrain after noise, surface and carvers, before decoration. */
    public record GeneratedNoiseCube(CubePos position, LevelChunkSection section) {
    }

    /** A structure start generated for one column in one layer; the start's box is in world coordinates. */
    public record GeneratedLayeredStart(int layerIndex, ResourceKey<Structure> structure, StructureStart start) {
    }

    public LayeredChunkGenerator(final LayeredBiomeSource biomeSource) {
        super(biomeSource);
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The layers, bottom to top as configured. */
    public List<Layer> layers() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Index of the primary (surface) layer. */
    public int primaryLayerIndex() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** First empty Y above the layer's noise terrain at a block column, by heightmap kind. */
    public int layerNoiseTop(final int layerIndex, final int blockX, final int blockZ, final Heightmap.Types type,
            final RandomState randomState) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Lowest Y of the layer's ceiling mass at a block column; above the layer's max Y when it has none. */
    public int layerNoiseBottom(final int layerIndex, final int blockX, final int blockZ, final RandomState randomState) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Layers whose Y range covers the cube; empty for a gap, first = owner. */
    public List<Integer> layerIndicesForCube(final CubePos position) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The empty section of a gap cube owned by no layer. */
    public GeneratedNoiseCube emptyFullGap(final CubePos position, final RandomState randomState) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Noise, surface and carvers for the whole terrain batch containing {@code anyRowOfBatch}, rows ascending. */
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(final Blender blender,
            final RandomState randomState, final StructureManager structureManager, final CubePos anyRowOfBatch,
            final long biomeZoomSeed, final long worldSeed, final boolean farVariant) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Base cube row of the terrain batch containing {@code cubeY}. */
    public static int terrainBatchMinCubeY(final int cubeY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Number of rows in the terrain batch starting at {@code baseCubeY}. */
    public static int terrainBatchRows(final int baseCubeY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Tries to generate one structure of a set for a column, choosing the layer; empty when the start is not valid. */
    public Optional<GeneratedLayeredStart> generateLayeredStart(final StructureSet.StructureSelectionEntry entry,
            final RegistryAccess registryAccess, final @Nullable StructureTemplateManager templates,
            final long levelSeed, final ChunkPos column, final int references, final ResourceKey<Level> dimension,
            final RandomState randomState) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
