package dev.mc3.worldgen.structure;

import static dev.mc3.worldgen.structure.StructureWorld.DESERT;
import static dev.mc3.worldgen.structure.StructureWorld.GENERATOR;
import static dev.mc3.worldgen.structure.StructureWorld.MEADOW;
import static dev.mc3.worldgen.structure.StructureWorld.PLAINS;
import static dev.mc3.worldgen.structure.StructureWorld.entry;
import static dev.mc3.worldgen.structure.StructureWorld.everyChunk;
import static dev.mc3.worldgen.structure.StructureWorld.provider;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.structure.CubicStructureStartProvider.StructureSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;

/** Starts per column: resolved once, layered, indexed by cube, skipped, picked, clipped, evicted and copied. */
class CubicStructureStartProviderTest {
    @Test
    void aColumnsStartsAreResolvedOnceAndFoundInEveryCubeTheyCross() {
        CubicStructureStartProvider provider = provider(PLAINS);
        CubicStructureStart<StructureSnapshot> start = provider.startsForColumn(new ChunkPos(3, -2)).getFirst();
        assertEquals(List.of(start), provider.startsForColumn(new ChunkPos(3, -2)));
        assertEquals(1, provider.knownResolutionCount());
        assertEquals(new CubicStructureBounds(48, 64, -32, 71, 103, -9), start.bounds());
        for (int cubeY = 3; cubeY <= 7; cubeY++) {
            assertEquals(cubeY >= 4 && cubeY <= 6, provider.startsIntersecting(new ChunkPos(4, -1), cubeY, cubeY).contains(start));
        }
        assertFalse(provider.startsIntersecting(new ChunkPos(5, -2), 4, 6).contains(start));
    }

    @Test
    void aStartStandsInTheLayerOfItsBiomesAtWorldHeights() {
        CubicStructureStart<StructureSnapshot> start = provider(MEADOW).startsForColumn(new ChunkPos(0, 0)).getFirst();
        assertEquals(1024 + 64 + 64, start.bounds().minY());
        assertEquals(new CubicStructureKey(start.key().structure(), LayerKey.of(GENERATOR.layers().get(1)),
                CubePos.of(0, 72, 0)), start.key());
        assertEquals(List.of(), provider(DESERT).startsForColumn(new ChunkPos(0, 0)));
    }

    @Test
    void aSetIsSkippedWhenTheColumnHoldsOneOfItsStructures() {
        CubicStructureStartProvider provider = provider(4096, everyChunk(entry(PLAINS, 1)),
                everyChunk(entry(MEADOW, 1), entry(PLAINS, 1)), everyChunk(entry(MEADOW, 1)));
        List<Structure> made = provider.startsForColumn(new ChunkPos(1, 1)).stream()
                .map(s -> s.payload().start().getStructure()).toList();
        assertEquals(List.of(PLAINS.value(), MEADOW.value()), made);
        assertEquals(3, provider.knownResolutionCount());
    }

    @Test
    void theWeightedPickIsSeededByTheColumnAndRetriesWithoutFailedEntries() {
        List<Structure> first = picks();
        assertEquals(first, picks());
        long plains = first.stream().filter(s -> s == PLAINS.value()).count();
        assertEquals(64, first.size());
        assertTrue(plains > 64 - plains && plains < 64, "plains " + plains);
    }

    private static List<Structure> picks() {
        CubicStructureStartProvider provider = provider(4096, everyChunk(entry(DESERT, 6), entry(PLAINS, 3), entry(MEADOW, 1)));
        List<Structure> picks = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            provider.startsForColumn(new ChunkPos(i % 8, i / 8)).forEach(s -> picks.add(s.payload().start().getStructure()));
        }
        return picks;
    }

    @Test
    void startsAreClippedToTheWorld() {
        CubicStructureStart<StructureSnapshot> edge = provider(PLAINS).startsForColumn(new ChunkPos(1_874_999, 0)).getFirst();
        assertEquals(new CubicStructureBounds(29_999_984, 64, 0, 29_999_999, 103, 23), edge.bounds());
        assertTrue(CubicStructureBounds.fromClippedToWorld(new BoundingBox(30_000_000, 0, 0, 30_000_010, 5, 5)).isEmpty());
    }

    @Test
    void evictingAColumnDropsItsStartsFromTheIndex() {
        assertThrows(IllegalArgumentException.class, () -> provider(288));
        CubicStructureStartProvider provider = provider(289, everyChunk(entry(PLAINS, 1)));
        for (int x = 0; x < 290; x++) {
            provider.startsForColumn(new ChunkPos(x, 0));
        }
        assertEquals(289, provider.knownColumnCount());
        assertEquals(289, provider.knownStartCount());
    }

    @Test
    void anAreaWhoseOriginsOutgrowTheCacheStillFindsEveryStartAndThenTrimsTheCache() {
        CubicStructureStartProvider provider = provider(289, everyChunk(entry(PLAINS, 1)));
        // Each start covers its column and the next one on both axes: origins x -1..20, z -1..0.
        assertEquals(44, provider.startsIntersectingColumns(new ChunkPos(0, 0), new ChunkPos(20, 0), 4, 4).size());
        assertEquals(289, provider.knownColumnCount());
    }

    @Test
    void aSnapshotFromAnotherProviderIsRefused() {
        CubicStructureStart<StructureSnapshot> start = provider(PLAINS).startsForColumn(new ChunkPos(0, 0)).getFirst();
        assertThrows(IllegalStateException.class, () -> provider(4096).freshCopy(start));
    }
}
