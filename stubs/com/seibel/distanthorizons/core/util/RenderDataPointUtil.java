// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.RenderDataPointUtil (only the members MC³ calls).
package com.seibel.distanthorizons.core.util;

/**
 * Render data points packed in a long. Layout of this stand-in: bits 0-11 min Y, 12-23 max Y
 * (exclusive, both relative to the level's min height), 24-27 sky light, 28-31 block light,
 * 32-55 RGB, 56-63 alpha. The value 0 is the empty point.
 */
public final class RenderDataPointUtil {
    private static final int Y_MIN_SHIFT = 0;
    private static final int Y_MAX_SHIFT = 12;
    private static final long Y_MASK = 0xFFFL;
    private static final int SKY_LIGHT_SHIFT = 24;
    private static final int ALPHA_SHIFT = 56;

    private RenderDataPointUtil() {
    }

    public static boolean doesDataPointExist(long dataPoint) {
        return dataPoint != 0L;
    }

    public static int getYMin(long dataPoint) {
        return (int) ((dataPoint >>> Y_MIN_SHIFT) & Y_MASK);
    }

    public static int getYMax(long dataPoint) {
        return (int) ((dataPoint >>> Y_MAX_SHIFT) & Y_MASK);
    }

    public static long setYMin(long dataPoint, int yMin) {
        return (dataPoint & ~(Y_MASK << Y_MIN_SHIFT)) | ((yMin & Y_MASK) << Y_MIN_SHIFT);
    }

    public static boolean hasZeroHeight(long dataPoint) {
        return getYMax(dataPoint) == getYMin(dataPoint);
    }

    public static byte getLightSky(long dataPoint) {
        return (byte) ((dataPoint >>> SKY_LIGHT_SHIFT) & 0xF);
    }

    public static int getAlpha(long dataPoint) {
        return (int) ((dataPoint >>> ALPHA_SHIFT) & 0xFF);
    }
}
