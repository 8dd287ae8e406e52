package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * A cube loaded in memory by a {@link LevelCubeRepository}: its live section, block entities,
 * scheduled ticks and light. A generated cube is dirty (the store has no copy yet) but can be
 * regenerated, so its save is not required for durability; once a block changes, it can no
 * longer be regenerated and its changes must be saved durably.
 */
public final class ResidentCube {
    private final LevelCubeRepository repository;
    private final CubePos position;
    private final LevelChunkSection section;
    private List<StoredBlockEntity> blockEntities;
    private final List<StoredTick> blockTicks;
    private final List<StoredTick> fluidTicks;
    private final byte @Nullable [] skyLight;
    private final byte @Nullable [] blockLight;
    /** Raised by every change; the cube is dirty while it is ahead of the saved version. */
    private long version;
    private long savedVersion;
    /**
     * Cleared by the first change and never set again.
     */
    private boolean regenerable;

    private ResidentCube(LevelCubeRepository repository, CubePos position, LevelChunkSection section,
                         List<StoredBlockEntity> blockEntities, List<StoredTick> blockTicks,
                         List<StoredTick> fluidTicks, byte @Nullable [] skyLight, byte @Nullable [] blockLight,
                         boolean generated) {
        this.repository = repository;
        this.position = position;
        this.section = section;
        this.blockEntities = blockEntities;
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
        this.skyLight = skyLight;
        this.blockLight = blockLight;
        this.version = generated ? 1 : 0;
        this.regenerable = generated;
    }

    static ResidentCube generated(LevelCubeRepository repository, LayeredChunkGenerator.GeneratedFullCube cube) {
        return new ResidentCube(repository, cube.position(), cube.section(), cube.blockEntities(),
                cube.blockTicks(), cube.fluidTicks(), cube.skyLight(), cube.blockLight(), true);
    }

    static ResidentCube stored(LevelCubeRepository repository, StoredCube cube, LevelChunkSection section) {
        return new ResidentCube(repository, cube.position(), section, cube.blockEntities(),
                cube.blockTicks(), cube.fluidTicks(), cube.skyLight(), cube.blockLight(), false);
    }

    LevelCubeRepository repository() {
        return repository;
    }

    public CubePos position() {
        return position;
    }

    /** Whether the cube changed since it was last saved. */
    public synchronized boolean isDirty() {
        return version != savedVersion;
    }

    /** Whether the cube's changes must be saved durably: it changed since it was generated. */
    public synchronized boolean requiresDurability() {
        // Independent of dirtiness: a cube loaded from the store is never regenerable, so it
        // requires durability even while clean.
        return !regenerable;
    }

    /** Whether the cube is unchanged since it was generated. */
    synchronized boolean isRegenerable() {
        return regenerable;
    }

    /** The cube's 2048-byte nibble block light, or {@code null} when it has none. */
    public byte @Nullable [] blockLightSnapshot() {
        // A copy, so callers cannot change the cube's light.
        return blockLight == null ? null : blockLight.clone();
    }

    /** Sets a block at local coordinates 0..15 and returns the state it replaced. */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        // Counted as a change even when the new state equals the old one.
        BlockState previous = section.setBlockState(x, y, z, state);
        changed();
        return previous;
    }

    /** A block or block entity changed: the cube is dirty and no longer what generation gives. */
    private void changed() {
        version++;
        regenerable = false;
    }

    /** The live section; read and changed on the server thread. */
    LevelChunkSection section() {
        return section;
    }

    /** Puts a block entity in place of any at its local position. */
    synchronized void setBlockEntity(StoredBlockEntity blockEntity) {
        // Copy-on-write. A list already handed out, for example in a StoredCube, is never changed
        // afterwards.
        List<StoredBlockEntity> changed = new ArrayList<>(blockEntities);
        changed.removeIf(held -> held.localPosition() == blockEntity.localPosition());
        changed.add(blockEntity);
        blockEntities = List.copyOf(changed);
        changed();
    }

    /** Removes the block entity at the packed local position; false when there was none. */
    synchronized boolean removeBlockEntity(short localPosition) {
        List<StoredBlockEntity> changed = new ArrayList<>(blockEntities);
        // Nothing removed: the version stays the same, and the cube stays clean and regenerable.
        if (!changed.removeIf(held -> held.localPosition() == localPosition)) {
            return false;
        }
        blockEntities = List.copyOf(changed);
        changed();
        return true;
    }

    /** The cube as the store holds it, taken now. */
    public synchronized StoredCube storedCube() {
        // Taken under the lock, so a concurrent block change lands wholly before or wholly after
        // the snapshot. Light arrays are copied; block entity and tick lists are passed as held.
        return new StoredCube(position, StoredCube.encodeSection(section), blockEntities, blockTicks, fluidTicks,
                skyLight == null ? null : skyLight.clone(), blockLightSnapshot());
    }

    synchronized long version() {
        return version;
    }

    /** Records that the cube as it was at {@code saved} is in the store. */
    synchronized void markSaved(long saved) {
        // Saves may finish out of order. If the save of version 5 is recorded before that of
        // version 3, savedVersion stays 5.
        savedVersion = Math.max(savedVersion, saved);
    }
}
