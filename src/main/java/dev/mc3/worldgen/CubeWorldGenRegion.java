package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * The world-generation region that per-cube decoration runs in, reading pristine terrain through a
 * {@link TerrainSource}. It spans a box of columns and cube rows (its window): a section is copied on its
 * first write, so the pristine terrain is never changed, and writes outside the window are kept aside as
 * dropped. Block entities, scheduled ticks (with the region's game time 0, so trigger ticks are delays) and
 * post-processing marks are collected for the kernel to harvest. One region serves one decoration pass on
 * one thread.
 */
public final class CubeWorldGenRegion implements WorldGenLevel {
    /** Pristine (undecorated) terrain by section; note the argument order x, z, y. */
    @FunctionalInterface
    public interface TerrainSource {
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }

    /** First Y above the terrain of the layer being decorated, by heightmap kind and block column. */
    @FunctionalInterface
    interface Heights {
        int top(Heightmap.Types type, int blockX, int blockZ);
    }

    /** Blocks around a layer's noise top that {@link #getHeight(Heightmap.Types, int, int)} looks at. */
    private static final int HEIGHT_SLACK = 4;

    private final TerrainSource terrain;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minCubeY;
    private final int maxCubeY;
    private final long seed;
    private final RegistryAccess registries;
    /**
     * Keyed by SectionPos.asLong(x, y, z); holds only the sections written so far.
     */
    private final Long2ObjectOpenHashMap<LevelChunkSection> copies = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<ShortArrayList> postProcessing = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<ScheduledTick<Block>> blockTicks = new ArrayList<>();
    private final List<CubeDecorationKernel.SwallowedWrite> swallowedWrites = new ArrayList<>();
    private Heights heights;
    /**
     * Grows with every scheduled tick, so ticks with equal delay keep their scheduling order.
     */
    private long subTickOrder;

    /** A region over columns {@code minX..maxX} × {@code minZ..maxZ} and cube rows {@code minCubeY..maxCubeY}. */
    CubeWorldGenRegion(final TerrainSource terrain, final int minX, final int maxX, final int minZ, final int maxZ,
            final int minCubeY, final int maxCubeY, final long seed, final RegistryAccess registries) {
        this.terrain = terrain;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.minCubeY = minCubeY;
        this.maxCubeY = maxCubeY;
        this.seed = seed;
        this.registries = registries;
        // Until decorating is called, every height is the bottom of the window.
        this.heights = (type, x, z) -> getMinY();
    }

    /** Answers height queries from {@code heights} until the next call. */
    void decorating(final Heights heights) {
        this.heights = heights;
    }

    /** The section as decorated so far: the written copy, else the pristine terrain. */
    LevelChunkSection section(final int chunkX, final int chunkZ, final int sectionY) {
        // SectionPos.asLong takes x, y, z, unlike TerrainSource's x, z, y.
        final LevelChunkSection copy = copies.get(SectionPos.asLong(chunkX, sectionY, chunkZ));
        return copy != null ? copy : terrain.section(chunkX, chunkZ, sectionY);
    }

    boolean isCopied(final int chunkX, final int chunkZ, final int sectionY) {
        return copies.containsKey(SectionPos.asLong(chunkX, sectionY, chunkZ));
    }

    /** Post-processing marks of a section, packed as a proto chunk packs them ({@code x|y<<4|z<<8}); null if none. */
    short @Nullable [] postProcessing(final int chunkX, final int chunkZ, final int sectionY) {
        final ShortArrayList marks = postProcessing.get(SectionPos.asLong(chunkX, sectionY, chunkZ));
        // Returns a new array on each call.
        return marks == null ? null : marks.toShortArray();
    }

    Map<BlockPos, CompoundTag> blockEntityNbts() {
        return blockEntityNbts;
    }

    Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    List<ScheduledTick<Block>> blockTicks() {
        return blockTicks;
    }

    List<CubeDecorationKernel.SwallowedWrite> swallowedWrites() {
        return swallowedWrites;
    }

    /** A fixed copy of a position that may be mutable (packed longs would cut the Y range). */
    private static BlockPos copyOf(final BlockPos pos) {
        // Callers may pass a position they keep mutating, and this one becomes a map key or tick
        // position.
        return new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }

    private boolean inWindow(final BlockPos pos) {
        // Cube coordinates are compared, so a whole section is either in the window or out of it.
        final int x = pos.getX() >> 4;
        final int y = pos.getY() >> 4;
        final int z = pos.getZ() >> 4;
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minCubeY && y <= maxCubeY;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public int getMinY() {
        // For example, cube row -2 gives -32.
        return minCubeY * 16;
    }

    @Override
    public int getHeight() {
        // For example, rows -2..3 give 6 * 16 = 96 blocks.
        return (maxCubeY - minCubeY + 1) * 16;
    }

    /** The block at {@code pos}; air outside the window. */
    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Features see air beyond the window's edges.
        if (!inWindow(pos)) return Blocks.AIR.defaultBlockState();
        return section(pos.getX() >> 4, pos.getZ() >> 4, pos.getY() >> 4)
            .getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Writes into the section's copy; a write outside the window is dropped. A block with a block entity
     * leaves a placeholder tag for it, as a proto chunk does, that {@link #getBlockEntity} makes real.
     */
    @Override
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        final BlockPos at = copyOf(pos);
        if (!inWindow(at)) {
            // Reported to the caller as a failed write; the kernel keeps these per column.
            swallowedWrites.add(new CubeDecorationKernel.SwallowedWrite(at, state));
            return false;
        }
        final int x = at.getX() >> 4;
        final int y = at.getY() >> 4;
        final int z = at.getZ() >> 4;
        // The first write to a section copies the pristine one, so a section from TerrainSource is
        // never modified.
        copies.computeIfAbsent(SectionPos.asLong(x, y, z), key -> terrain.section(x, z, y).copy())
            .setBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15, state);
        // Any earlier block entity here belonged to the replaced block.
        blockEntities.remove(at);
        blockEntityNbts.remove(at);
        if (state.getBlock() instanceof EntityBlock) {
            final CompoundTag placeholder = new CompoundTag();
            // The placeholder only marks the position; getBlockEntity builds the real entity from
            // the block state.
            placeholder.putString("id", "DUMMY");
            placeholder.putInt("x", at.getX());
            placeholder.putInt("y", at.getY());
            placeholder.putInt("z", at.getZ());
            blockEntityNbts.put(at, placeholder);
        }
        return true;
    }

    /** The block entity at {@code pos}, made from its block on first use; null where there is none. */
    @Override
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
        final BlockPos at = copyOf(pos);
        final BlockEntity made = blockEntities.get(at);
        // Only positions with a tag get an entity, so untouched terrain always returns null here.
        if (made != null || !blockEntityNbts.containsKey(at)) return made;
        final BlockState state = getBlockState(at);
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return null;
        final BlockEntity fresh = entityBlock.newBlockEntity(at, state);
        // When newBlockEntity returns null, nothing is cached and the next call tries again.
        if (fresh != null) blockEntities.put(at, fresh);
        return fresh;
    }

    /**
     * The first Y above the column's terrain of the layer being decorated. The layer's noise top may miss the
     * surface and carvers by a few blocks, so where the blocks just around it lie in the window, the highest one
     * that blocks the heightmap kind there (air never, water only for {@code WORLD_SURFACE}) settles it.
     */
    @Override
    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        final int estimate = heights.top(type, x, z);
        // Checks the blocks below y from estimate+3 down to estimate-4; an estimate of 64 checks
        // blocks 67 down to 60.
        for (int y = estimate + HEIGHT_SLACK; y > estimate - HEIGHT_SLACK; y--) {
            final BlockPos below = new BlockPos(x, y - 1, z);
            // Positions outside the window are skipped rather than read as air.
            if (!inWindow(below)) continue;
            final BlockState state = getBlockState(below);
            if (!state.isAir() && (type == Heightmap.Types.WORLD_SURFACE || state != Blocks.WATER.defaultBlockState())) {
                return y;
            }
        }
        // Nothing blocking near the estimate lies in the window, so the noise top stands.
        return estimate;
    }

    /** Records the tick with its delay as trigger tick: the region's game time is 0. */
    @Override
    public void scheduleTick(final BlockPos pos, final Block block, final int delay) {
        // Always NORMAL priority; the order counter settles ties among equal delays.
        blockTicks.add(new ScheduledTick<>(block, copyOf(pos), delay, TickPriority.NORMAL, subTickOrder++));
    }

    @Override
    public void markPosForPostprocessing(final BlockPos pos) {
        // Packs x | y<<4 | z<<8 from local coordinates; x=3, y=5, z=2 gives 3 + 80 + 512 = 595.
        // Positions outside the window are marked too.
        postProcessing.computeIfAbsent(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4),
                key -> new ShortArrayList())
            .add((short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8));
    }
}
