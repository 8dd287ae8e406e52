package dev.mc3.server;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Server-side status lines for the F3 debug overlay. */
public final class Mc3DebugStatus {
    private Mc3DebugStatus() {}

    /** Status lines for one player; runs on the server thread. */
    public static List<String> overlayLines(ServerLevel level, UUID playerId) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
