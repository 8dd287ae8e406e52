package dev.mc3.client;

import org.jspecify.annotations.Nullable;

/** Load state of a client cube, as shown by the cube state overlay. */
public enum CubeLoadState {
    ;

    /** Legend text (state to colour) for the cube state overlay; null when there is none. */
    public static @Nullable String legendLine() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
