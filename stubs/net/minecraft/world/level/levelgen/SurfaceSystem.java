// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceSystem (only the members MC³ calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Builds the surface layers of a chunk; the stand-in's plain pass puts grass or dirt on stone. */
public class SurfaceSystem {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    /**
     * Scans each column down from the chunk's top to its min Y: the top stone of a run becomes grass under
     * air (or above the chunk) and dirt under water, and the three stones below it dirt.
     */
    public void buildSurface(ChunkAccess chunk) {
        int minY = chunk.getMinY();
        LevelChunkSection[] sections = chunk.getSections();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int depth = -1;
                BlockState above = Blocks.AIR.defaultBlockState();
                for (int y = chunk.getMaxY(); y >= minY; y--) {
                    LevelChunkSection section = sections[(y >> 4) - chunk.getMinSectionY()];
                    BlockState state = section.getBlockState(x, y & 15, z);
                    if (state != STONE) {
                        depth = -1;
                        above = state;
                    } else if (++depth == 0) {
                        section.setBlockState(x, y & 15, z, (above == WATER ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState());
                    } else if (depth <= 3) {
                        section.setBlockState(x, y & 15, z, Blocks.DIRT.defaultBlockState());
                    }
                }
            }
        }
    }
}
