// Stand-in for Minecraft's net.minecraft.world.level.chunk.ImposterProtoChunk (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A ProtoChunk face over a finished LevelChunk; sections and status are the wrapped chunk's. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    /**
     * allowWrites is ignored here. Minecraft blocks writes when it is false.
     */
    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), wrapped, wrapped.getLevel().palettedContainerFactory(), wrapped.getSections());
        this.wrapped = wrapped;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return wrapped.getSections();
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }
}
