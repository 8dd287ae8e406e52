package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The layered generator as the shipped preset builds it through the codecs that Mc3Worldgen registers. */
class LayeredChunkGeneratorTest {
    private static final RandomState RANDOM = new RandomState(5L);
    private static LevelStem overworld;
    private static LayeredChunkGenerator generator;
    private static StructureManager structures;

    @BeforeAll
    static void decodeTheShippedPreset() throws Exception {
        Mc3Worldgen.init();
        try (var in = new InputStreamReader(LayeredChunkGeneratorTest.class.getClassLoader()
                .getResourceAsStream("data/mc3/worldgen/world_preset/cubic.json"), StandardCharsets.UTF_8)) {
            overworld = WorldPreset.CODEC.parse(JsonParser.parseReader(in)).getOrThrow().overworld().orElseThrow();
        }
        generator = (LayeredChunkGenerator) overworld.generator();
        Level level = new Level(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "overworld")),
                overworld.type(), new RegistryAccess.ImmutableRegistryAccess(List.of()));
        structures = new StructureManager(level, new WorldOptions(5L, false, false), null);
    }

    private static List<LayeredChunkGenerator.GeneratedNoiseCube> batch(int x, int cubeY, int z, boolean far) {
        return generator.fillCubeBatchThroughCarvers(Blender.empty(), RANDOM, structures, CubePos.of(x, cubeY, z), 0L, 5L, far).join();
    }

    private static Holder<Biome> biomeAt(int blockY) {
        return generator.getBiomeSource().getNoiseBiome(0, QuartPos.fromBlock(blockY), 0, RANDOM.sampler());
    }

    @Test
    void thePresetMakesASkylitOverworldOfTwoLayersAroundTheSurface() {
        assertEquals(2, generator.layers().size());
        assertEquals(0, generator.primaryLayerIndex());
        assertTrue(overworld.type().hasSkyLight());
        assertTrue(overworld.type().minY() <= generator.layers().getFirst().minY()
                && overworld.type().minY() + overworld.type().height() > generator.layers().getLast().maxY());
    }

    @Test
    void aBatchIsTheLayersTerrainUpToItsNoiseTop() {
        int top = generator.layerNoiseTop(0, 8, 8, Heightmap.Types.OCEAN_FLOOR, RANDOM);
        List<LayeredChunkGenerator.GeneratedNoiseCube> cubes = batch(0, (top - 1) >> 4, 0, false);

        int base = LayeredChunkGenerator.terrainBatchMinCubeY((top - 1) >> 4);
        assertEquals(List.of(CubePos.of(0, base, 0), CubePos.of(0, base + 1, 0), CubePos.of(0, base + 2, 0),
                CubePos.of(0, base + 3, 0)), cubes.stream().map(LayeredChunkGenerator.GeneratedNoiseCube::position).toList());
        int highest = Integer.MIN_VALUE;
        for (LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
            for (int y = 0; y < 16; y++) {
                BlockState state = cube.section().getBlockState(8, y, 8);
                if (!state.isAir() && state != Blocks.WATER.defaultBlockState()) {
                    highest = cube.position().y() * 16 + y;
                }
            }
        }
        // The probe samples the density between cell corners, the fill block by block.
        assertTrue(Math.abs(highest + 1 - top) <= 2, "noise top " + top + ", terrain top " + (highest + 1));
        assertSame(Blocks.GRASS_BLOCK.defaultBlockState(), cubes.get((highest >> 4) - base).section().getBlockState(8, highest & 15, 8));
        assertEquals(generator.layers().getFirst().maxY() + 1, generator.layerNoiseBottom(0, 8, 8, RANDOM), "no ceiling");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aSecondFillFromTheSharedPreSurfaceNoiseGivesTheSameTerrain(boolean far) {
        // Filled on this thread, so the batch's in-flight entry is gone before the second fill asks.
        List<LayeredChunkGenerator.GeneratedNoiseCube> first = batch(3, 4, -2, true);
        List<LayeredChunkGenerator.GeneratedNoiseCube> again = batch(3, 5, -2, far);

        for (int row = 0; row < first.size(); row++) {
            LevelChunkSection a = first.get(row).section();
            LevelChunkSection b = again.get(row).section();
            assertNotSame(a, b);
            for (int i = 0; i < 4096; i++) {
                assertSame(a.getBlockState(i & 15, i >> 8, (i >> 4) & 15), b.getBlockState(i & 15, i >> 8, (i >> 4) & 15));
            }
        }
    }

    @Test
    void aSharedColumnFillsItsBlocksIntoAChunkThatKeepsItsOwnBiomes() {
        PreSurfaceNoiseShare share = new PreSurfaceNoiseShare(4);
        PalettedContainerFactory factory = new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), biomeAt(100));
        ProtoChunk filled = new ProtoChunk(new ChunkPos(0, 0), LevelHeightAccessor.create(0, 16), factory, null);
        filled.getSections()[0].setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
        share.publish(0, RANDOM, filled);

        ProtoChunk target = new ProtoChunk(new ChunkPos(0, 0), LevelHeightAccessor.create(0, 16), factory, null);
        target.getSections()[0].getBiomes().getAndSet(0, 0, 0, biomeAt(1100));
        assertTrue(share.tryFill(0, RANDOM, target));
        assertSame(Blocks.STONE.defaultBlockState(), target.getSections()[0].getBlockState(0, 0, 0));
        assertSame(biomeAt(1100), target.getSections()[0].getNoiseBiome(0, 0, 0));
    }

    @Test
    void eachHeightTakesTheBiomesOfItsLayerOrOfTheNearestLayer() {
        Holder<Biome> surface = biomeAt(100);
        Holder<Biome> sky = biomeAt(1100);

        assertNotSame(surface, sky);
        assertSame(surface, biomeAt(600), "in the gap, nearer to the surface layer");
        assertSame(sky, biomeAt(700), "in the gap, nearer to the sky layer");
        assertSame(surface, biomeAt(-2000), "below every layer");
        assertEquals(List.of(0), generator.layerIndicesForCube(CubePos.of(0, 19, 0)));
        assertEquals(List.of(), generator.layerIndicesForCube(CubePos.of(0, 20, 0)));
        assertEquals(List.of(1), generator.layerIndicesForCube(CubePos.of(0, 64, 0)));
    }

    @Test
    void gapCubesAreAirWithTheBiomesOfTheNearestLayer() {
        LayeredChunkGenerator.GeneratedNoiseCube gap = batch(0, 40, 0, true).getFirst();
        LayeredChunkGenerator.GeneratedNoiseCube empty = generator.emptyFullGap(CubePos.of(0, 40, 0), RANDOM);

        assertTrue(gap.section().hasOnlyAir() && empty.section().hasOnlyAir());
        assertSame(biomeAt(640), empty.section().getNoiseBiome(0, 0, 0));
        assertSame(biomeAt(640), gap.section().getNoiseBiome(3, 3, 3));
    }

    @Test
    void aLayerCutBelowItsTerrainHasACeilingWithinIt() {
        Layer surface = generator.layers().getFirst();
        LayeredChunkGenerator cut = new LayeredChunkGenerator(new LayeredBiomeSource(
                List.of(new Layer(surface.minY(), 15, surface.biomeSource(), surface.settings()))));

        int bottom = cut.layerNoiseBottom(0, 8, 8, RANDOM);
        assertTrue(bottom >= surface.minY() && bottom <= 15, "ceiling from " + bottom);
        assertEquals(16, cut.layerNoiseTop(0, 8, 8, Heightmap.Types.OCEAN_FLOOR, RANDOM));
    }

    @Test
    void batchesAreAlignedRowsThatEndAtTheTopCubeRow() {
        assertEquals(-4, LayeredChunkGenerator.terrainBatchMinCubeY(-1));
        assertEquals(4, LayeredChunkGenerator.terrainBatchMinCubeY(7));
        assertEquals(8, LayeredChunkGenerator.terrainBatchMinCubeY(8));
        assertEquals(CubePos.MIN_CUBE_COORDINATE, LayeredChunkGenerator.terrainBatchMinCubeY(CubePos.MIN_CUBE_COORDINATE));
        int top = LayeredChunkGenerator.terrainBatchMinCubeY(CubePos.MAX_CUBE_COORDINATE);
        assertEquals(CubePos.MAX_CUBE_COORDINATE, top + LayeredChunkGenerator.terrainBatchRows(top) - 1);
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "{\"type\":\"mc3:layered\",\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}",
        "{\"type\":\"mc3:layered\",\"biome_source\":{\"type\":\"mc3:layered\",\"layers\":[]}}",
        "{\"type\":\"mc3:layered\",\"biome_source\":{\"type\":\"mc3:layered\",\"layers\":[" + LAYER_0_99 + "," + LAYER_0_99 + "]}}",
        "{\"type\":\"mc3:layered\",\"biome_source\":{\"type\":\"mc3:layered\",\"layers\":["
            + "{\"min_y\":9,\"max_y\":0," + SOURCE_AND_SETTINGS + "]}}"})
    void aGeneratorWithoutAValidLayerStackIsRefused(String json) {
        assertTrue(ChunkGenerator.CODEC.parse(JsonParser.parseString(json)).result().isEmpty());
    }

    private static final String SOURCE_AND_SETTINGS = "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"},"
        + "\"settings\":{\"sea_level\":63,\"noise\":{\"min_y\":0,\"height\":128,\"size_horizontal\":1,\"size_vertical\":2}}}";
    private static final String LAYER_0_99 = "{\"min_y\":0,\"max_y\":99," + SOURCE_AND_SETTINGS;
}
