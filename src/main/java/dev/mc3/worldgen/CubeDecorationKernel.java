package dev.mc3.worldgen;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/** Runs vanilla feature placement for a 3x3 column tile over a window of cube rows and harvests the result per column. */
public final class CubeDecorationKernel {
    /** Builds the structure manager that decoration of one column sees, limited to a cube-Y window. */
    @FunctionalInterface
    public interface StructureManagerFactory {
        StructureManager create(ChunkPos targetColumn, int windowMinCubeY, int windowMaxCubeY);
    }

    /** A write a feature made outside the decoration window, dropped from the result. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    /**
     * The decoration of one column over cube rows {@code minCubeY..maxCubeY}.
     *
     * @param sections decorated sections by cube Y
     * @param windowSections the read window including the halo, by cube Y
     * @param postProcessing packed post-processing offsets by cube Y
     * @param sectionCopies number of sections copied for writing
     */
    public record DecoratedCubeSpan(
            ChunkPos column,
            int minCubeY,
            int maxCubeY,
            Map<Integer, LevelChunkSection> sections,
            Map<Integer, LevelChunkSection> windowSections,
            Map<BlockPos, BlockEntity> blockEntities,
            Map<BlockPos, CompoundTag> blockEntityNbts,
            List<ScheduledTick<Block>> blockTicks,
            List<ScheduledTick<Fluid>> fluidTicks,
            List<Entity> entities,
            Map<Integer, short[]> postProcessing,
            List<SwallowedWrite> swallowedWrites,
            int sectionCopies) {
    }

    public CubeDecorationKernel(
            final LayeredChunkGenerator generator,
            final RegistryAccess registries,
            final CubeWorldGenRegion.TerrainSource terrain,
            final StructureManagerFactory structureManagers,
            final RandomState randomState,
            final long worldSeed,
            final PalettedContainerFactory containerFactory,
            final @Nullable ServerLevel level) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** This kernel reading and filling a shared memo of column heightmaps. */
    public CubeDecorationKernel sharingHeightmaps(final Map<Object, int[]> heightmaps) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Decorates the 3x3 tile around {@code anchor} over the rows; has an entry for every listed column. */
    public Map<ChunkPos, DecoratedCubeSpan> decorateGroup(final ChunkPos anchor, final List<ChunkPos> columns,
            final int minCubeY, final int maxCubeY) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
