package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class SurfaceAirFloorTest {
    private static LevelChunkSection section(boolean withStone) {
        LevelChunkSection section = new LevelChunkSection(new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), null));
        if (withStone) {
            section.setBlockState(3, 15, 3, Blocks.STONE.defaultBlockState());
        }
        return section;
    }

    @Test
    void theScanStopsAtTheBottomOfTheLowestSectionThatIsNotAllAir() {
        assertEquals(-48, SurfaceAirFloor.floorY(new LevelChunkSection[] {section(false), section(true), section(true)}, -64));
        assertEquals(-64, SurfaceAirFloor.floorY(new LevelChunkSection[] {section(true), section(false)}, -64));
        assertEquals(-32, SurfaceAirFloor.floorY(new LevelChunkSection[] {section(false), section(false)}, -64), "all air: nothing to scan");
    }
}
