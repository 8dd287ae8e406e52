package dev.mc3.server;

import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** Column sections of the windowed mode, whose content is held by cubes. */
public final class WindowedColumnSections {
    private WindowedColumnSections() {}

    /** A contentless stub section written in place of a covered one, possibly keeping its biomes. */
    public static LevelChunkSection createSnapshotStubSection(PalettedContainerFactory containerFactory,
                                                              LevelChunkSection source) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
