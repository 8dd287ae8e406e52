// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/** A chunk column still being generated; it carries the status reached so far. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    /** Null section slots are filled with fresh empty sections. */
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
                      LevelChunkSection @Nullable [] sections) {
        super(pos, heightAccessor, containerFactory, sections);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
