// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (only the members MC³ calls).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/** A chunk column: its position, one section per section Y of its level, post-processing offsets and whether it
 * changed since it was last saved. */
public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final ShortList[] postProcessing;
    private final AtomicBoolean unsaved = new AtomicBoolean(true);

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor,
                          PalettedContainerFactory containerFactory, LevelChunkSection @Nullable [] sections) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        int count = levelHeightAccessor.getSectionsCount();
        this.sections = new LevelChunkSection[count];
        this.postProcessing = new ShortList[count];
        for (int i = 0; i < count; i++) {
            // A given array of the wrong length is used as far as it reaches, with new empty
            // sections in the other slots; the game instead logs a warning and ignores such an
            // array.
            LevelChunkSection given = sections != null && i < sections.length ? sections[i] : null;
            this.sections[i] = given != null ? given : new LevelChunkSection(containerFactory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public abstract ChunkStatus getPersistedStatus();

    public void markUnsaved() {
        unsaved.set(true);
    }

    /** Marks the column saved; false when it was saved already. */
    public boolean tryMarkSaved() {
        return unsaved.getAndSet(false);
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void addPackedPostProcess(ShortList offsets, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) {
            postProcessing[sectionIndex] = new ShortArrayList();
        }
        postProcessing[sectionIndex].addAll(offsets);
    }
}
