package dev.mc3.server;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Column sections of the windowed mode, whose content is held by cubes. A placeholder is a column
 * section standing in for such a slot: the sections of a stub-covered column read back from its
 * region entry are placeholders, since the entry carried their content in cubes only.
 */
public final class WindowedColumnSections {
    /** Placeholders by identity (sections keep Object's equality); an unused section drops out. */
    private static final Set<LevelChunkSection> PLACEHOLDERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private WindowedColumnSections() {}

    /** A contentless stub section written in place of a covered one, keeping its biomes. */
    public static LevelChunkSection createSnapshotStubSection(PalettedContainerFactory containerFactory,
                                                              LevelChunkSection source) {
        // The source may be the live section (covered slots are not copied), so its biomes are copied.
        return new LevelChunkSection(containerFactory.createForBlockStates(), source.getBiomes().copy());
    }

    /** Marks a column section as the placeholder of a slot whose content lives in cubes. */
    public static void markPlaceholder(LevelChunkSection section) {
        // The set holds its sections weakly, so a mark lasts only while something else holds the
        // section. The set is synchronized so marks and checks can come from different threads.
        PLACEHOLDERS.add(section);
    }

    static boolean isPlaceholder(LevelChunkSection section) {
        // Only the marked object matches. A copy of a placeholder is not one.
        return PLACEHOLDERS.contains(section);
    }
}
