// Stand-in for Minecraft's net.minecraft.util.Util (only the members MC³ calls).
package net.minecraft.util;

/** Small shared helpers. */
public final class Util {
    private Util() {
    }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
