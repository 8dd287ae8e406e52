package dev.mc3.compat.immersiveportals;

/**
 * Immersive Portals compatibility hook, started by {@link dev.mc3.Mc3#onInitialize()}; it registers nothing yet.
 */
public final class ImmersivePortalsCompat {
    private ImmersivePortalsCompat() {
    }

    /**
     * Empty, so calling it has no effect yet.
     */
    public static void init() {
    }
}
