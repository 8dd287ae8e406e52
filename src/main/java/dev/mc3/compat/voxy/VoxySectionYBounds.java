/*
 * Holds the vertical and ring-size limits for Voxy integration. Section Y is checked against
 * -128..127, or against the repacked key range while repacking is active, and top-level Y is
 * clamped to -8..7 unless repacked. For cubic levels the ring radius is capped at the largest
 * radius whose disc of top-level cells times the 32 window rows fits in 400,000 nodes.
 */
package dev.mc3.compat.voxy;

public final class VoxySectionYBounds {

    public static final int MIN_SECTION_Y = -128;
    public static final int MAX_SECTION_Y = 127;

    public static final int MIN_TOP_LEVEL_Y = -8;
    public static final int MAX_TOP_LEVEL_Y = 7;
    public static final int TOP_LEVEL_ROW_COUNT = 16;

    public static final int VOXY_TOP_LEVEL_NODE_CAPACITY = 200_000;

    public static final int TOP_LEVEL_NODE_CAPACITY = 400_000;

    public static final long TOP_LEVEL_NODE_BYTES = 4L;

    public static final int MAX_SAFE_RING_RADIUS =
            largestSafeRingRadius(VoxySectionYBounds.WINDOW_ROWS);

    public static final int REPACKED_MIN_TOP_LEVEL_Y = MIN_SECTION_Y;
    public static final int REPACKED_MAX_TOP_LEVEL_Y = MAX_SECTION_Y;

    public static final int WINDOW_ROWS = 32;

    private VoxySectionYBounds() {}

    public static boolean isSectionYInRange(final int sectionY, final boolean repacked) {
        return repacked ? sectionY >= VoxyKeyPacking.MIN_SECTION_Y && sectionY <= VoxyKeyPacking.MAX_SECTION_Y
                : isSectionYInRange(sectionY);
    }

    public static int clampTopLevelY(final int topLevelY, final boolean repacked) {
        // In repacked mode top-level Y is clamped to the section range -128..127 rather than
        // -8..7.
        return repacked ? Math.max(MIN_SECTION_Y, Math.min(MAX_SECTION_Y, topLevelY))
                : clampTopLevelY(topLevelY);
    }

    public static boolean isSectionYInRange(final int sectionY) {
        return sectionY >= MIN_SECTION_Y && sectionY <= MAX_SECTION_Y;
    }

    public static int clampTopLevelY(final int topLevelY) {
        return Math.max(MIN_TOP_LEVEL_Y, Math.min(MAX_TOP_LEVEL_Y, topLevelY));
    }

    public static int effectiveRingRadius(final int requestedRadius, final boolean cubicLevel) {
        return cubicLevel ? Math.min(requestedRadius, MAX_SAFE_RING_RADIUS) : requestedRadius;
    }

    public static long ringCellCount(final int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Ring radius must be non-negative");
        }
        long cells = 0L;
        final long radiusSquared = (long) radius * radius;
        // Counts integer points with x² + z² ≤ radius², one column per x: radius 2 gives columns
        // of 1, 3, 5, 3 and 1 cells, 13 in total.
        for (long x = -radius; x <= radius; x++) {
            final int halfWidth = (int) Math.sqrt(radiusSquared - x * x);
            cells += 2L * halfWidth + 1L;
        }
        return cells;
    }

    public static long topLevelNodeCount(final int radius, final int verticalRows) {
        if (verticalRows <= 0) {
            throw new IllegalArgumentException("Vertical row count must be positive");
        }
        return ringCellCount(radius) * verticalRows;
    }

    private static int largestSafeRingRadius(final int verticalRows) {
        int radius = 0;
        // Steps up one at a time while the next radius still fits, so the result is the largest
        // fitting radius.
        while (topLevelNodeCount(radius + 1, verticalRows)
                <= TOP_LEVEL_NODE_CAPACITY) {
            radius++;
        }
        return radius;
    }
}
