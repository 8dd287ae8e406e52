// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor (only the members MC³ calls).
package net.minecraft.world.level;

/** The vertical extent of a level or chunk: blocks minY..maxY inclusive, and their sections. */
public interface LevelHeightAccessor {
    /** The extent of {@code height} blocks from {@code minY}. */
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinY() {
                return minY;
            }
        };
    }

    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    default int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    default int getSectionYFromSectionIndex(int sectionIndex) {
        return sectionIndex + getMinSectionY();
    }
}
