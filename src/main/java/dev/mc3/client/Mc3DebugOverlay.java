/*
 * Assembles MC3's F3 text for cubic levels: a client cube-count line, Distant Horizons slab lines,
 * an optional legend and server-side lines from the integrated server. Server lines are captured
 * on the server thread at most every 250 ms and kept in volatile fields that the client thread
 * reads, so each frame shows the last completed capture. The expected cube count is cached against
 * the player's cube and view distances and recomputed only when those change.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.dh.DhSlabClient;
import dev.mc3.server.CubeTrackingView;
import dev.mc3.server.Mc3DebugStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Adds MC3 lines to the F3 debug overlay while a cubic level is open. Outside cubic levels the
 * vanilla lines stay untouched and the cached server lines and view key are cleared.
 */
public final class Mc3DebugOverlay {
    private static final long SERVER_CAPTURE_INTERVAL_MILLIS = 250L;

    /**
     * Written by the task queued on the server thread and read on the client thread, hence
     * volatile; it is replaced wholesale, never mutated in place.
     */
    private static volatile List<String> serverLines = List.of();
    /**
     * True from scheduling until the server task's finally block runs, so at most one capture is
     * queued at a time.
     */
    private static volatile boolean serverCaptureInFlight;
    private static long lastServerCaptureMillis;
    private static @Nullable ViewKey expectedViewKey;
    private static int expectedViewCount;

    private Mc3DebugOverlay() {
    }

    public static void appendLines(Minecraft minecraft, List<String> lines) {
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || !CubicClientState.isCubic(level)) {
            serverLines = List.of();
            expectedViewKey = null;
            return;
        }

        List<String> mc3Lines = new ArrayList<>();
        mc3Lines.add(clientLine(minecraft, level));
        mc3Lines.addAll(DhSlabClient.debugLines());
        if (Mc3CubeStateOverlay.isEnabled()) {
            String legend = CubeLoadState.legendLine();
            if (legend != null) {
                mc3Lines.add(legend);
            }
        }
        refreshServerLines(minecraft, level);
        mc3Lines.addAll(serverLines);

        // MC3 lines go just above the first vanilla line starting with "Debug charts:"; if there
        // is none, they go at the very top.
        int footerIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("Debug charts:")) {
                footerIndex = i;
                break;
            }
        }
        if (footerIndex >= 0) {
            lines.addAll(footerIndex, mc3Lines);
        } else {
            lines.addAll(0, mc3Lines);
        }
    }

    private static String clientLine(Minecraft minecraft, ClientLevel level) {
        return String.format(Locale.ROOT,
                "[MC3] cubes %d/%d (%d mirrored, +%d pending) | render %d light, %d relight queued",
                ClientCubeCache.knownSectionCount(), expectedCubeCount(minecraft, level),
                ClientCubeCache.mirroredSectionCount(), ClientCubeCache.pendingMirrorCount(),
                ClientCubeCache.pendingLightUpdateCount(), ClientCubeCache.pendingTopologyRelightCount());
    }

    private static int expectedCubeCount(Minecraft minecraft, ClientLevel level) {
        CubePos centre = CubePos.ofBlock(
                minecraft.player.getBlockX(), minecraft.player.getBlockY(), minecraft.player.getBlockZ());
        int horizontal = minecraft.options.getEffectiveRenderDistance();
        int vertical = CubicClientState.effectiveVerticalViewDistance(level, horizontal);
        ViewKey key = new ViewKey(centre, horizontal, vertical);
        // A null cached key never equals a new key, so the first call, and any call after leaving
        // a cubic level, recomputes the count.
        if (!key.equals(expectedViewKey)) {
            expectedViewKey = key;
            expectedViewCount = CubeTrackingView.countContained(centre, horizontal, vertical);
        }
        return expectedViewCount;
    }

    private static void refreshServerLines(Minecraft minecraft, ClientLevel level) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            serverLines = List.of();
            return;
        }
        long now = Util.getMillis();
        // Example: after a capture starts at 1000 ms, frames up to 1249 ms keep the cached lines;
        // a frame at 1250 ms may start another if the first has finished.
        if (serverCaptureInFlight || now - lastServerCaptureMillis < SERVER_CAPTURE_INTERVAL_MILLIS) {
            return;
        }

        ServerLevel serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null) {
            serverLines = List.of();
            return;
        }
        // The time is stamped only once a capture is really scheduled, so a missing server level
        // is retried on the next frame.
        lastServerCaptureMillis = now;
        UUID playerId = minecraft.player.getUUID();
        serverCaptureInFlight = true;
        server.execute(() -> {
            try {
                serverLines = Mc3DebugStatus.overlayLines(serverLevel, playerId);
            } catch (RuntimeException ignored) {
                serverLines = List.of();
            } finally {
                serverCaptureInFlight = false;
            }
        });
    }

    private record ViewKey(CubePos centre, int horizontalRadius, int verticalRadius) {
    }
}
