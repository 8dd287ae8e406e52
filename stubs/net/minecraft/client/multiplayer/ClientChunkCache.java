// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache (only the members MC³ calls).
package net.minecraft.client.multiplayer;

import dev.mc3.client.ClientColumnSlots;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** The client's columns, each in the slot of a square around the view that wraps around, so a slot
 * holds at most one of the columns that share it. */
public class ClientChunkCache {
    private final ClientLevel level;
    public volatile Storage storage;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.storage = new Storage(Math.max(2, viewDistance) + 3);
    }

    /** The column loaded at x, z, or null when its slot holds none or another. */
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        // Ignores status and create: null even with create, where Minecraft returns an empty
        // column.
        LevelChunk chunk = storage.getChunk(storage.getIndex(x, z));
        return chunk != null && chunk.getPos().x() == x && chunk.getPos().z() == z ? chunk : null;
    }

    /** Loads the column a level chunk packet brought: a fresh column in its slot. */
    public LevelChunk replaceWithPacketData(int x, int z) {
        // Always new here; Minecraft refills a matching column.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        storage.replace(storage.getIndex(x, z), chunk);
        return chunk;
    }

    /** The slots: a square of columns around the view centre, indexed by position modulo its width. */
    public final class Storage {
        private final int viewRange;
        private final AtomicReferenceArray<LevelChunk> chunks;

        Storage(int chunkRadius) {
            this.viewRange = chunkRadius * 2 + 1;
            this.chunks = new AtomicReferenceArray<>(viewRange * viewRange);
        }

        public int getIndex(int x, int z) {
            return Math.floorMod(z, viewRange) * viewRange + Math.floorMod(x, viewRange);
        }

        public void replace(int index, @Nullable LevelChunk chunk) {
            chunks.set(index, chunk);
            // Where MC³'s ClientColumnStorageMixin injects: the column gets this storage as its slot probe.
            ClientColumnSlots.attach(chunk, (x, z) -> ClientColumnSlots.holds(this, x, z));
        }

        public @Nullable LevelChunk getChunk(int index) {
            return chunks.get(index);
        }
    }
}
