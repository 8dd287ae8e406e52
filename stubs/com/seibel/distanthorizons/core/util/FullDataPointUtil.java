// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.FullDataPointUtil (only the members MC³ calls).
package com.seibel.distanthorizons.core.util;

/**
 * Full data points packed in a long. Layout of this stand-in: bits 0-31 id, 32-35 block light,
 * 36-39 sky light, 40-51 bottom Y, 52-63 height.
 */
public final class FullDataPointUtil {
    private static final int SKY_LIGHT_SHIFT = 36;
    private static final long LIGHT_MASK = 0xFL;
    private static final int BLOCK_LIGHT_SHIFT = 32;
    private static final int BOTTOM_Y_SHIFT = 40;
    private static final int HEIGHT_SHIFT = 52;
    private static final long Y_MASK = 0xFFFL;

    private FullDataPointUtil() {
    }

    /** A point of {@code height} blocks from {@code bottomY} (relative to the level's min height). */
    public static long encode(int id, int height, int bottomY, int blockLight, int skyLight) {
        return (id & 0xFFFFFFFFL) | (blockLight & LIGHT_MASK) << BLOCK_LIGHT_SHIFT | (skyLight & LIGHT_MASK) << SKY_LIGHT_SHIFT
                | (bottomY & Y_MASK) << BOTTOM_Y_SHIFT | (height & Y_MASK) << HEIGHT_SHIFT;
    }

    public static int getBottomY(long dataPoint) {
        return (int) ((dataPoint >>> BOTTOM_Y_SHIFT) & Y_MASK);
    }

    public static int getHeight(long dataPoint) {
        return (int) ((dataPoint >>> HEIGHT_SHIFT) & Y_MASK);
    }

    public static int getId(long dataPoint) {
        return (int) dataPoint;
    }

    public static int getSkyLight(long dataPoint) {
        return (int) ((dataPoint >>> SKY_LIGHT_SHIFT) & LIGHT_MASK);
    }

    public static long setSkyLight(long dataPoint, int skyLight) {
        return (dataPoint & ~(LIGHT_MASK << SKY_LIGHT_SHIFT)) | ((skyLight & LIGHT_MASK) << SKY_LIGHT_SHIFT);
    }
}
