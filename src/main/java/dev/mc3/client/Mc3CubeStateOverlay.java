package dev.mc3.client;

/** Toggle for the debug rendering of cube load states: on with {@code -Dmc3.cubeStateOverlay=true}. */
public final class Mc3CubeStateOverlay {
    private Mc3CubeStateOverlay() {
    }

    /** Whether the cube load state overlay is switched on. */
    public static boolean isEnabled() {
        // The system property is read on every call; only "true", in any case, switches the
        // overlay on.
        return Boolean.getBoolean("mc3.cubeStateOverlay");
    }
}
