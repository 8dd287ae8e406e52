package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/** A player's near view in cubes: the centre cube and the horizontal and vertical radii. */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {

    /** Number of cubes inside the tracked view shape around {@code centre}. */
    public static int countContained(CubePos centre, int horizontalRadius, int verticalRadius) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
