// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData (only the members MC³ calls).
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of a chunk column taken for saving: its sections with their light, encoded to the
 * column's region entry off the server thread. A plain class, not a record, because mixins add
 * interfaces to it (MC³ casts it to one). The entry holds the position, the status and, per section
 * Y, the block-state palette with the palette index of each block when there is more than one.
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

    /** Copies every section of the column, so the snapshot can be encoded while the column changes. */
    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        List<SectionData> copies = new ArrayList<>(sections.length);
        for (int i = 0; i < sections.length; i++) {
            // Light layers stay null here; Minecraft's copyOf also copies each section's block and
            // sky light.
            copies.add(new SectionData(chunk.getSectionYFromSectionIndex(i), sections[i].copy(), null, null));
        }
        return new SerializableChunkData(level.palettedContainerFactory(), chunk.getPos(),
                chunk.getPersistedStatus(), copies);
    }

    /** Encodes the snapshot as the column's region entry. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("zPos", chunkPos.z());
        tag.putString("Status", chunkStatus.toString());
        CompoundTag sections = new CompoundTag();
        for (SectionData section : sectionData) {
            if (section.chunkSection() != null) {
                sections.put(Integer.toString(section.y()), writeBlockStates(section.chunkSection()));
            }
        }
        tag.put("sections", sections);
        return tag;
    }

    private static CompoundTag writeBlockStates(LevelChunkSection section) {
        // The palette holds numeric block ids and the data one int per block; Minecraft writes
        // block-state compounds and packed long data.
        IntArrayList palette = new IntArrayList();
        int[] data = new int[4096];
        for (int i = 0; i < data.length; i++) {
            int id = Block.getId(section.getBlockState(i & 15, i >> 8, i >> 4 & 15));
            data[i] = palette.indexOf(id);
            if (data[i] < 0) {
                data[i] = palette.size();
                palette.add(id);
            }
        }
        CompoundTag states = new CompoundTag();
        states.putIntArray("palette", palette.toIntArray());
        if (palette.size() > 1) {
            states.putIntArray("data", data);
        }
        return states;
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
