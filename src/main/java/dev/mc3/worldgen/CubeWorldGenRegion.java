package dev.mc3.worldgen;

import net.minecraft.world.level.chunk.LevelChunkSection;

/** The world-generation region that per-cube decoration runs in, reading pristine terrain through a {@link TerrainSource}. */
public final class CubeWorldGenRegion {
    private CubeWorldGenRegion() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Pristine (undecorated) terrain by section; note the argument order x, z, y. */
    @FunctionalInterface
    public interface TerrainSource {
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }
}
