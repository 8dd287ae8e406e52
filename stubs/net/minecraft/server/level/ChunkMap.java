// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (only the members MC³ calls).
package net.minecraft.server.level;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Saves a level's chunk columns: a save snapshots a changed column on the calling thread and encodes
 * the snapshot on the background executor into the column's region entry (held in memory here).
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Executor background;
    private final Map<ChunkPos, CompoundTag> entries = new ConcurrentHashMap<>();

    public ChunkMap(ServerLevel level, Executor background) {
        this.level = level;
        this.background = background;
    }

    /** Saves the column if it changed since its last save; returns whether it did. */
    public boolean save(ChunkAccess chunk) {
        if (!chunk.tryMarkSaved()) {
            return false;
        }
        SerializableChunkData data = SerializableChunkData.copyOf(level, chunk);
        CompletableFuture<CompoundTag> encoded = CompletableFuture.supplyAsync(data::write, background);
        // Written when encoded; a failed encode leaves the previous entry in place.
        encoded.thenAccept(tag -> entries.put(chunk.getPos(), tag));
        return true;
    }

    /** The column's region entry as last written. */
    public Optional<CompoundTag> read(ChunkPos pos) {
        return Optional.ofNullable(entries.get(pos));
    }
}
