package dev.mc3.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Server-side status lines for the F3 debug overlay. */
public final class Mc3DebugStatus {
    private Mc3DebugStatus() {}

    /**
     * Status lines for one player; runs on the server thread. None for a level without a cube
     * repository; the repository's pipeline line, then the player's sender and far LOD feed lines.
     */
    public static List<String> overlayLines(ServerLevel level, UUID playerId) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        // No repository for this level: no lines at all, not even the pipeline summary that is
        // shared by all levels.
        if (repository == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add("[MC3] server " + TerrainStats.summary());
        CubeSender sender = CubeTracker.senderOf(playerId);
        // A player with no sender sees only the server line.
        if (sender != null) {
            lines.addAll(sender.debugLines());
        }
        return lines;
    }
}
