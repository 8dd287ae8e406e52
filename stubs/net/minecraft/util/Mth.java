// Stand-in for Minecraft's net.minecraft.util.Mth (only the members MC³ calls).
package net.minecraft.util;

import java.util.stream.IntStream;

/** Math helpers. */
public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double lerp2(double dx, double dy, double v00, double v10, double v01, double v11) {
        return lerp(dy, lerp(dx, v00, v10), lerp(dx, v01, v11));
    }

    public static double lerp3(double dx, double dy, double dz,
                               double v000, double v100, double v010, double v110,
                               double v001, double v101, double v011, double v111) {
        return lerp(dz, lerp2(dx, dy, v000, v100, v010, v110), lerp2(dx, dy, v001, v101, v011, v111));
    }

    /**
     * The values from {@code origin} outwards in steps of {@code step}, alternating above and
     * below, within {@code [lowerBound, upperBound)}; origin is clamped into the range first.
     */
    public static IntStream outFromOrigin(int origin, int lowerBound, int upperBound, int step) {
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("upperBound " + upperBound + " must be >= lowerBound " + lowerBound);
        }
        if (step < 1) {
            throw new IllegalArgumentException("step size must be positive, got " + step);
        }
        if (lowerBound == upperBound) {
            return IntStream.empty();
        }
        int start = clamp(origin, lowerBound, upperBound - 1);
        IntStream.Builder values = IntStream.builder();
        values.add(start);
        for (long offset = step; start + offset < upperBound || start - offset >= lowerBound; offset += step) {
            if (start + offset < upperBound) values.add((int) (start + offset));
            if (start - offset >= lowerBound) values.add((int) (start - offset));
        }
        return values.build();
    }
}
