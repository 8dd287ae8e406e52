package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Chunk generator of a cubic world built from a stack of layers, each generated in its own space, cube by cube.
 *
 * <p>Terrain is made in batches of {@link #TERRAIN_BATCH_ROWS} cube rows of one column: for each layer that
 * reaches the batch, a proto chunk in the layer's generator space gets the noise fill (or the shared
 * pre-surface fill of an earlier pass), the surface and the carvers of the layer's own noise generator, and
 * its blocks are copied to their world heights. Heights outside every layer's generated terrain are air.
 */
public class LayeredChunkGenerator extends ChunkGenerator {
    /** {@code biome_source}: a layered biome source (any other type is refused); its layers are generated. */
    public static final MapCodec<LayeredChunkGenerator> CODEC = RecordCodecBuilder.<LayeredChunkGenerator>mapCodec(i -> i.group(
            BiomeSource.CODEC.validate(source -> source instanceof LayeredBiomeSource ? DataResult.success(source)
                    : DataResult.error(() -> "The layered generator needs a layered biome source, not " + source))
                    .fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(i, source -> new LayeredChunkGenerator((LayeredBiomeSource) source)));

    /** Cube rows per terrain batch; the lowest cube row (-1,875,000) is a multiple of it. */
    private static final int TERRAIN_BATCH_ROWS = 4;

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

    /** A batch of one column, for one level's random state (compared by identity). */
    private record BatchKey(int x, int baseY, int z, RandomState randomState) {
    }

    /** The layers' own random states for one level's random state, and each thread's height probes over them. */
    private record LevelStates(List<RandomState> layers, ThreadLocal<DensityHeightfield[]> heightfields) {
    }

    /** The pool of near (not far-variant) terrain batches: near-field priority, worldgen parallelism. */
    private static final class TerrainPool {
        /**
         * Holder class: the executor and its threads are made only when a near batch first touches
         * TerrainPool, never for far-variant work alone.
         */
        static final ExecutorService EXECUTOR = WorldgenExecutors.fixedExecutor("mc3-terrain-",
                WorldgenExecutors.nearFieldPriority(), WorldgenExecutors.worldgenParallelism());
    }

    private final LayeredBiomeSource layered;
    private final List<Layer> layers;
    /** The host's noise generator of each layer: noise fill, surface and carvers in the layer's space. */
    private final List<NoiseBasedChunkGenerator> layerGenerators;
    private final int primaryLayerIndex;
    /**
     * Weak keys let a discarded level's random state, and the layer states built for it, be
     * collected. The map is synchronized because batches run on several threads.
     */
    private final Map<RandomState, LevelStates> levelStates = Collections.synchronizedMap(new WeakHashMap<>());
    private final InFlightTerrainWork<BatchKey, List<GeneratedNoiseCube>> inFlight = new InFlightTerrainWork<>();
    private final PreSurfaceNoiseShare preSurface = new PreSurfaceNoiseShare(PreSurfaceNoiseShare.DEFAULT_CAPACITY);
    /** The section containers of the level, learnt from the registries of the first batch's structure manager. */
    private volatile @Nullable PalettedContainerFactory containers;

    public LayeredChunkGenerator(final LayeredBiomeSource biomeSource) {
        super(biomeSource);
        this.layered = biomeSource;
        this.layers = biomeSource.layers();
        this.layerGenerators = this.layers.stream()
                .map(layer -> new NoiseBasedChunkGenerator(layer.biomeSource(), Holder.direct(layer.settings())))
                .toList();
        this.primaryLayerIndex = biomeSource.layerIndexForY(0);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /** The layers, bottom to top as configured. */
    public List<Layer> layers() {
        return this.layers;
    }

    /** Index of the primary (surface) layer: the one holding world Y 0, or else the nearest to it. */
    public int primaryLayerIndex() {
        return this.primaryLayerIndex;
    }

    /**
     * The layers' random states for a level's random state, made once from its seed and each layer's settings.
     * Making them installs the layers' climate samplers in the biome source.
     */
    private LevelStates levelStates(final RandomState randomState) {
        // computeIfAbsent on the synchronized map holds its lock while building, so a random state
        // gets its layer states, and the biome source its samplers, once while it stays in the
        // map.
        return this.levelStates.computeIfAbsent(randomState, state -> {
            final List<RandomState> own = this.layers.stream()
                    .map(layer -> RandomState.create(layer.settings(), state.seed()))
                    .toList();
            // Side effect that later biome sampling depends on: withBiomes calls levelStates for
            // this alone.
            this.layered.setLayerSamplers(own.stream().map(RandomState::sampler).toList());
            // Each thread gets its own array, filled lazily by heightfield, so probes never share
            // a heightfield between threads.
            return new LevelStates(own, ThreadLocal.withInitial(() -> new DensityHeightfield[this.layers.size()]));
        });
    }

    /** This thread's point sampler of a layer's final density, in the layer's generator space. */
    private DensityHeightfield heightfield(final int layerIndex, final RandomState randomState) {
        final LevelStates states = levelStates(randomState);
        final DensityHeightfield[] own = states.heightfields().get();
        if (own[layerIndex] == null) {
            final NoiseSettings noise = this.layers.get(layerIndex).settings().noiseSettings();
            own[layerIndex] = new DensityHeightfield(states.layers().get(layerIndex).router().finalDensity(),
                    noise.minY(), noise.getCellWidth(), noise.getCellHeight());
        }
        return own[layerIndex];
    }

    /**
     * First empty Y above the layer's noise terrain at a block column, by heightmap kind: {@code WORLD_SURFACE}
     * counts the water below the sea level, {@code OCEAN_FLOOR} only solid noise. The layer's min Y when the
     * column has none. Surface and carvers are not looked at.
     */
    public int layerNoiseTop(final int layerIndex, final int blockX, final int blockZ, final Heightmap.Types type,
            final RandomState randomState) {
        final Layer layer = this.layers.get(layerIndex);
        final int bottom = layer.generatorY(layer.minY());
        final int top = bottom + layer.generationHeight() - 1;
        // Scans from top down to bottom in generator space; Integer.MIN_VALUE means no solid block
        // in the column.
        final int solid = heightfield(layerIndex, randomState).solidTopExclusive(blockX, blockZ, top, bottom);
        int firstEmpty = solid == Integer.MIN_VALUE ? bottom : solid;
        if (type == Heightmap.Types.WORLD_SURFACE) {
            // The min keeps a sea level above the generated terrain from claiming water over the
            // layer: bottom 0, top 127, sea level 63, solid top 40 gives 63.
            firstEmpty = Math.max(firstEmpty, Math.min(layer.settings().seaLevel(), top + 1));
        }
        // Back from generator space to world heights: bottom -64, firstEmpty 10, minY 256 gives 10
        // + 64 + 256 = 330.
        return firstEmpty - bottom + layer.minY();
    }

    /**
     * Lowest Y of the layer's ceiling mass at a block column (the solid run down from the top of its generated
     * terrain); above the layer's max Y when it has none.
     */
    public int layerNoiseBottom(final int layerIndex, final int blockX, final int blockZ, final RandomState randomState) {
        final Layer layer = this.layers.get(layerIndex);
        final DensityHeightfield heightfield = heightfield(layerIndex, randomState);
        final int bottom = layer.generatorY(layer.minY());
        int y = bottom + layer.generationHeight() - 1;
        // An empty top block means no ceiling mass starts there.
        if (heightfield.density(blockX, y, blockZ) <= 0.0D) {
            return layer.maxY() + 1;
        }
        // Walks down while solid and stops at bottom, so a column solid over the whole height
        // gives the layer's min Y.
        while (y > bottom && heightfield.density(blockX, y - 1, blockZ) > 0.0D) {
            y--;
        }
        return y - bottom + layer.minY();
    }

    /** Layers whose Y range covers the cube; empty for a gap, first = owner. */
    public List<Integer> layerIndicesForCube(final CubePos position) {
        final int minY = position.y() * 16;
        final List<Integer> indices = new ArrayList<>(1);
        for (int i = 0; i < this.layers.size(); i++) {
            final Layer layer = this.layers.get(i);
            // Inclusive overlap of the cube's blocks minY..minY + 15 with the layer's Y range.
            if (layer.minY() <= minY + 15 && layer.maxY() >= minY) {
                indices.add(i);
            }
        }
        return List.copyOf(indices);
    }

    /** The empty section of a gap cube owned by no layer, with the biomes of the nearest layer. */
    public GeneratedNoiseCube emptyFullGap(final CubePos position, final RandomState randomState) {
        PalettedContainerFactory factory = this.containers;
        if (factory == null) {
            // No batch has run yet: the registries come from the running server.
            factory = PalettedContainerFactory.create(
                    Objects.requireNonNull(Mc3.getCurrentServer(), "no server to read the registries from").registryAccess());
        }
        return new GeneratedNoiseCube(position, withBiomes(new LevelChunkSection(factory), position, randomState));
    }

    private LevelChunkSection withBiomes(final LevelChunkSection section, final CubePos position,
            final RandomState randomState) {
        // Called only so the layers' samplers are installed before the layered source is sampled.
        levelStates(randomState);
        // Quart coordinates: four per 16-block cube.
        section.fillBiomesFromNoise(this.layered, randomState.sampler(), position.x() * 4, position.y() * 4,
                position.z() * 4);
        return section;
    }

    /**
     * Noise, surface and carvers for the whole terrain batch containing {@code anyRowOfBatch}, rows ascending.
     * Callers of one batch share its work while it runs. Far-variant batches run on the calling (far-LOD)
     * thread, the others on the terrain pool. {@code biomeZoomSeed} is not used: the plain passes read no
     * zoomed biomes.
     */
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(final Blender blender,
            final RandomState randomState, final StructureManager structureManager, final CubePos anyRowOfBatch,
            final long biomeZoomSeed, final long worldSeed, final boolean farVariant) {
        // Keyed by the batch base, so every row of one batch maps to the same work.
        final BatchKey key = new BatchKey(anyRowOfBatch.x(), terrainBatchMinCubeY(anyRowOfBatch.y()), anyRowOfBatch.z(),
                randomState);
        return this.inFlight.share(key, () -> CompletableFuture.supplyAsync(
                () -> fillBatch(key, blender, structureManager, worldSeed),
                farVariant ? Runnable::run : TerrainPool.EXECUTOR));
    }

    private List<GeneratedNoiseCube> fillBatch(final BatchKey key, final Blender blender,
            final StructureManager structureManager, final long worldSeed) {
        PalettedContainerFactory factory = this.containers;
        if (factory == null) {
            // Threads of the first batches may each build a factory here; the field keeps
            // whichever was written last.
            factory = PalettedContainerFactory.create(structureManager.registryAccess());
            this.containers = factory;
        }
        // Fewer than four rows when the batch reaches the top cube row.
        final int rows = terrainBatchRows(key.baseY());
        final LevelChunkSection[] sections = new LevelChunkSection[rows];
        for (int row = 0; row < rows; row++) {
            sections[row] = new LevelChunkSection(factory);
        }
        final int batchMinY = key.baseY() * 16;
        // Layers go in list order. Where their ranges overlap, a later layer's non-air blocks
        // replace earlier ones, but its air never clears them.
        for (int i = 0; i < this.layers.size(); i++) {
            final Layer layer = this.layers.get(i);
            final int lo = Math.max(batchMinY, layer.minY());
            // Clipped to the batch and to the layer's generated height; heights above that height
            // stay air.
            final int hi = Math.min(batchMinY + rows * 16 - 1, layer.minY() + layer.generationHeight() - 1);
            if (lo <= hi) {
                fillLayer(i, lo, hi, key, sections, factory, blender, structureManager, worldSeed);
            }
        }
        final List<GeneratedNoiseCube> cubes = new ArrayList<>(rows);
        for (int row = 0; row < rows; row++) {
            final CubePos position = CubePos.of(key.x(), key.baseY() + row, key.z());
            // Biomes are filled after the blocks, one section per row.
            cubes.add(new GeneratedNoiseCube(position, withBiomes(sections[row], position, key.randomState())));
        }
        return List.copyOf(cubes);
    }

    /** Generates world heights {@code lo..hi} of one layer in its space and copies them into the batch. */
    private void fillLayer(final int layerIndex, final int lo, final int hi, final BatchKey key,
            final LevelChunkSection[] sections, final PalettedContainerFactory factory, final Blender blender,
            final StructureManager structureManager, final long worldSeed) {
        final Layer layer = this.layers.get(layerIndex);
        final int generatedTop = layer.generatorY(layer.minY() + layer.generationHeight() - 1);
        // Aligns down to the section start: -3 & ~15 = -16.
        final int chunkMinY = layer.generatorY(lo) & ~15;
        // One section more above the batch, so the surface pass sees what lies over the batch's top.
        final int chunkMaxY = Math.min((layer.generatorY(hi) | 15) + 16, generatedTop | 15);
        final ProtoChunk chunk = new ProtoChunk(new ChunkPos(key.x(), key.z()),
                LevelHeightAccessor.create(chunkMinY, chunkMaxY - chunkMinY + 1), factory, null);
        final RandomState layerState = levelStates(key.randomState()).layers().get(layerIndex);
        final NoiseBasedChunkGenerator generator = this.layerGenerators.get(layerIndex);
        // Publishing must come before surface and carvers, which change the chunk; the shared fill
        // has to stay pre-surface.
        if (!this.preSurface.tryFill(layerIndex, key.randomState(), chunk)) {
            // The batch already runs off the caller's future, so it waits for the noise fill here.
            generator.fillFromNoise(blender, layerState, structureManager, chunk).join();
            this.preSurface.publish(layerIndex, key.randomState(), chunk);
        }
        generator.buildSurface(structureManager, layerState, chunk);
        generator.applyCarvers(worldSeed, layerState, structureManager, chunk);
        final LevelChunkSection[] generated = chunk.getSections();
        for (int y = lo; y <= hi; y++) {
            final int generatorY = layer.generatorY(y);
            // Index relative to the proto chunk's lowest section.
            final LevelChunkSection from = generated[(generatorY >> 4) - chunk.getMinSectionY()];
            // Index relative to the batch's base cube row.
            final LevelChunkSection to = sections[(y >> 4) - key.baseY()];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    final BlockState state = from.getBlockState(x, generatorY & 15, z);
                    if (!state.isAir()) {
                        to.setBlockState(x, y & 15, z, state);
                    }
                }
            }
        }
    }

    /** Base cube row of the terrain batch containing {@code cubeY}. */
    public static int terrainBatchMinCubeY(final int cubeY) {
        // floorDiv keeps negative rows in their batch: -1 gives -4, not 0.
        return Math.floorDiv(cubeY, TERRAIN_BATCH_ROWS) * TERRAIN_BATCH_ROWS;
    }

    /** Number of rows in the terrain batch starting at {@code baseCubeY}; the batch ends at the top cube row. */
    public static int terrainBatchRows(final int baseCubeY) {
        // Never below 1 for a base at or below the top cube row.
        return Math.min(TERRAIN_BATCH_ROWS, CubePos.MAX_CUBE_COORDINATE - baseCubeY + 1);
    }

    /**
     * Tries to generate one structure of a set for a column, choosing the layer; empty when the start is not valid.
     * Like the host's start generation for one chunk, in each layer whose biomes the structure may start in, bottom
     * to top: the layer's own generator, biome source and random state over its generated height. The first valid
     * start is moved from the layer's generator space to world heights.
     */
    public Optional<GeneratedLayeredStart> generateLayeredStart(final StructureSet.StructureSelectionEntry entry,
            final RegistryAccess registryAccess, final @Nullable StructureTemplateManager templates,
            final long levelSeed, final ChunkPos column, final int references, final ResourceKey<Level> dimension,
            final RandomState randomState) {
        final Structure structure = entry.structure().value();
        final Identifier id = registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        // The start is reported under its registry key, so an unregistered structure cannot be
        // recorded.
        if (id == null) {
            throw new IllegalStateException("Unregistered structure " + structure);
        }
        final List<RandomState> states = levelStates(randomState).layers();
        for (int i = 0; i < this.layers.size(); i++) {
            final Layer layer = this.layers.get(i);
            // Skips layers whose biome source can produce none of the structure's biomes.
            if (layer.biomeSource().possibleBiomes().stream().noneMatch(structure.biomes()::contains)) {
                continue;
            }
            final int noiseMinY = layer.settings().noiseSettings().minY();
            // Height accessor in generator space: from the layer's noise min Y over its generation
            // height.
            final StructureStart start = structure.generate(entry.structure(), dimension, registryAccess,
                    this.layerGenerators.get(i), layer.biomeSource(), states.get(i), templates, levelSeed, column,
                    references, LevelHeightAccessor.create(noiseMinY, layer.generationHeight()),
                    structure.biomes()::contains);
            if (start.isValid()) {
                for (final StructurePiece piece : start.getPieces()) {
                    // Shifts from generator space to world heights: minY 256 with noise min Y -64
                    // moves pieces up 320.
                    piece.move(0, layer.minY() - noiseMinY, 0);
                }
                // Layers are tried bottom to top, so the lowest layer with a valid start wins.
                return Optional.of(new GeneratedLayeredStart(i, ResourceKey.create(Registries.STRUCTURE, id), start));
            }
        }
        return Optional.empty();
    }
}
