package dev.mc3.client;

/** Toggle for the debug rendering of cube load states. */
public final class Mc3CubeStateOverlay {
    private Mc3CubeStateOverlay() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the cube load state overlay is switched on. */
    public static boolean isEnabled() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
