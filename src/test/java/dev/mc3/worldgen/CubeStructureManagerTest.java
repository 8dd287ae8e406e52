package dev.mc3.worldgen;

import static dev.mc3.worldgen.structure.StructureWorld.PLAINS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.mc3.worldgen.structure.StructureWorld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

/** Structure starts of a column as decoration sees them: fresh copies, and the scoped lookup of the active start. */
class CubeStructureManagerTest {
    private static CubeStructureManager manager() {
        Level level = new Level(StructureWorld.DIMENSION, StructureWorld.OVERWORLD.type(), StructureWorld.REGISTRIES);
        return new CubeStructureManager(level, new WorldOptions(1L, true, false), null, StructureWorld.provider(PLAINS),
                new ChunkPos(0, 0), 4, 6);
    }

    @Test
    void eachQueryGetsFreshMutableCopiesOfTheColumnsStarts() {
        CubeStructureManager manager = manager();
        List<StructureStart> first = manager.startsForStructure(SectionPos.of(0, 5, 0), PLAINS.value());
        List<StructureStart> second = manager.startsForStructure(SectionPos.of(0, -9, 0), PLAINS.value());
        // Towers of (0,0) and of its -x and -z neighbours reach in.
        assertEquals(4, first.size());
        first.getFirst().getPieces().getFirst().move(0, 100, 0);
        assertNotEquals(first.getFirst().getBoundingBox(), second.getFirst().getBoundingBox());
        assertEquals(second.getFirst().getBoundingBox(), manager.startsForStructure(new ChunkPos(0, 0), s -> true).getFirst().getBoundingBox());
        assertEquals(List.of(), manager.startsForStructure(SectionPos.of(1, 5, 0), PLAINS.value()));
    }

    @Test
    void theLookupAnswersFromTheActiveStartOnlyInsideAScope() {
        CubeStructureManager manager = manager();
        StructureStart active = manager.startsForStructure(new ChunkPos(0, 0), s -> true).getLast();
        BlockPos inTower = new BlockPos(8, 70, 8);
        assertNull(WorldgenStructureLookup.structureWithPieceAt(inTower, h -> true));
        try (WorldgenStructureLookup.Scope scope = WorldgenStructureLookup.push(manager, () -> active)) {
            assertSame(active, WorldgenStructureLookup.structureWithPieceAt(inTower, h -> true));
            assertSame(StructureStart.INVALID_START, WorldgenStructureLookup.structureWithPieceAt(inTower, h -> false));
            assertSame(StructureStart.INVALID_START, WorldgenStructureLookup.structureWithPieceAt(new BlockPos(8, 200, 8), h -> true));
        }
        assertNull(WorldgenStructureLookup.structureWithPieceAt(inTower, h -> true));
    }
}
