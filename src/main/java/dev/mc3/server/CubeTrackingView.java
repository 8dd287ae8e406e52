package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.server.level.ServerPlayer;

/** A player's near view in cubes: the centre cube and the horizontal and vertical radii. */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {

    /**
     * The view around the player's cube: the server's view distance across, and as far up and down
     * but never past half the sections of the level's columns (as the client reckons it); at least one.
     */
    static CubeTrackingView of(ServerPlayer player) {
        int horizontal = player.level().getServer().getPlayerList().getViewDistance();
        // For example, view distance 12 in a level of 24 sections gives 12; in one of 16 sections
        // it gives 8. The outer max keeps the upper bound at least 1, since Math.clamp throws when
        // min exceeds max.
        int vertical = Math.clamp(horizontal, 1, Math.max(1, player.level().getSectionsCount() / 2));
        return new CubeTrackingView(CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ()),
                horizontal, vertical);
    }

    /** Whether the view holds {@code cube}: within both radii of the centre, as a box. */
    boolean contains(CubePos cube) {
        return FarLodPlanner.insideNearView(cube.x(), cube.y(), cube.z(), center.x(), center.y(), center.z(),
                horizontalRadius, verticalRadius);
    }

    /** Number of cubes inside the tracked view shape around {@code centre}. */
    public static int countContained(CubePos centre, int horizontalRadius, int verticalRadius) {
        // Only legal cube coordinates count, so a view at the world's edge holds fewer cubes.
        long count = span(centre.x(), horizontalRadius) * span(centre.y(), verticalRadius)
                * span(centre.z(), horizontalRadius);
        // Three spans can overflow an int, so the product is capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    private static long span(int centre, int radius) {
        // Long arithmetic keeps centre ± radius from overflowing near the coordinate limits.
        long low = Math.max((long) centre - radius, CubePos.MIN_CUBE_COORDINATE);
        long high = Math.min((long) centre + radius, CubePos.MAX_CUBE_COORDINATE);
        // A centre beyond the legal range gives an empty span, 0, rather than a negative one.
        return Math.max(0, high - low + 1);
    }
}
