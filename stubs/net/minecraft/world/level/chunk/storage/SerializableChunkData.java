// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData (only the members MC³ calls).
package net.minecraft.world.level.chunk.storage;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of a chunk column taken for saving: its sections with their light. A plain class,
 * not a record, because mixins add interfaces to it (MC³ casts it to one).
 */
public class SerializableChunkData {
    private final PalettedContainerFactory containerFactory;
    private final ChunkPos chunkPos;
    private final ChunkStatus chunkStatus;
    private final List<SectionData> sectionData;

    public SerializableChunkData(PalettedContainerFactory containerFactory, ChunkPos chunkPos,
                                 ChunkStatus chunkStatus, List<SectionData> sectionData) {
        this.containerFactory = containerFactory;
        this.chunkPos = chunkPos;
        this.chunkStatus = chunkStatus;
        this.sectionData = sectionData;
    }

    public PalettedContainerFactory containerFactory() {
        return containerFactory;
    }

    public ChunkPos chunkPos() {
        return chunkPos;
    }

    public ChunkStatus chunkStatus() {
        return chunkStatus;
    }

    public List<SectionData> sectionData() {
        return sectionData;
    }

    /** One section slot of the snapshot; any part may be absent. */
    public record SectionData(int y, @Nullable LevelChunkSection chunkSection,
                              @Nullable DataLayer blockLight, @Nullable DataLayer skyLight) {
    }
}
