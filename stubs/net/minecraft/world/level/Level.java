// Stand-in for Minecraft's net.minecraft.world.level.Level (only the members MC³ calls).
package net.minecraft.world.level;

import dev.mc3.server.CubeTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

/** A level: its dimension key and type, registries, game time, light and blocks. */
public class Level implements LevelAccessor {
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory palettedContainerFactory;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.palettedContainerFactory = PalettedContainerFactory.create(registryAccess);
    }

    /** False here; the client's level overrides it with true. */
    public boolean isClientSide() {
        return false;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The loaded column at these chunk coordinates, or null; a server's level loads it. */
    public @Nullable LevelChunk getChunk(int x, int z) {
        // Always null in this stub; vanilla returns the column, loading it if needed, and never
        // null.
        return null;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets a block in its column's section; false when nothing changed or no column holds it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Where MC³'s LevelCubeChangesMixin injects: a block of a resident cube is set in its cube.
        Boolean inCube = CubeTracker.onSetBlock(this, pos, state);
        if (inCube != null) {
            return inCube;
        }
        // Flags and recursionLeft are ignored here; vanilla uses them for neighbor updates, client
        // syncing and light.
        int index = (pos.getY() >> 4) - getMinSectionY();
        LevelChunk chunk = index < 0 || index >= getSectionsCount() ? null : getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getSections()[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state) != state;
    }

    /** Places a block entity; this stand-in keeps none outside cubes. */
    public void setBlockEntity(BlockEntity blockEntity) {
        // Where MC³'s LevelCubeChangesMixin injects.
        CubeTracker.onSetBlockEntity(this, blockEntity);
    }

    /** Removes the block entity at {@code pos}; this stand-in keeps none outside cubes. */
    public void removeBlockEntity(BlockPos pos) {
        // Where MC³'s LevelCubeChangesMixin injects.
        CubeTracker.onRemoveBlockEntity(this, pos);
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension + "]";
    }
}
