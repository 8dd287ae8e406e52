// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.FullDataPointUtil (only the members MC³ calls).
package com.seibel.distanthorizons.core.util;

/**
 * Full data points packed in a long. Layout of this stand-in: bits 0-31 id, 32-35 block light,
 * 36-39 sky light, 40-51 bottom Y, 52-63 height.
 */
public final class FullDataPointUtil {
    private static final int SKY_LIGHT_SHIFT = 36;
    private static final long LIGHT_MASK = 0xFL;

    private FullDataPointUtil() {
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
