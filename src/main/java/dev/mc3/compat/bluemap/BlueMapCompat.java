package dev.mc3.compat.bluemap;

/**
 * BlueMap compatibility hook, started by {@link dev.mc3.Mc3#onInitialize()}; it registers nothing yet.
 */
public final class BlueMapCompat {
    private BlueMapCompat() {
    }

    /**
     * Empty, so calling it has no effect.
     */
    public static void init() {
    }
}
