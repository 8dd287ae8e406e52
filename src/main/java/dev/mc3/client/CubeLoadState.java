package dev.mc3.client;

import java.util.Locale;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/** Load state of a client cube, as shown by the cube state overlay. */
public enum CubeLoadState {
    /** Known, waiting for its column to be loaded and live. */
    WAITING_FOR_COLUMN("yellow"),
    /** Mirrored into its column's section. */
    MIRRORED("green"),
    /** Known, but above or below the sections a column has, so never mirrored. */
    OUTSIDE_COLUMN("grey");

    private final String colour;

    CubeLoadState(String colour) {
        this.colour = colour;
    }

    /** Legend text (state to colour) for the cube state overlay; null when there is none. */
    public static @Nullable String legendLine() {
        StringJoiner legend = new StringJoiner(", ", "[MC3] cube states: ", "");
        for (CubeLoadState state : values()) {
            // Each entry is the state name in lower case with spaces for underscores, in
            // declaration order, e.g. "waiting for column = yellow".
            legend.add(state.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " = " + state.colour);
        }
        return legend.toString();
    }
}
