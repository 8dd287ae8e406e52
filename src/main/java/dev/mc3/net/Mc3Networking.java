package dev.mc3.net;

import dev.mc3.net.payload.VoxyIngestPayload;

import net.minecraft.server.level.ServerPlayer;

/** Registers MC³'s payload channels and sends payloads to players. */
public final class Mc3Networking {
    private Mc3Networking() {}

    /** Whether the player's client registered the Voxy ingest channel. */
    public static boolean supportsVoxyIngest(ServerPlayer player) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Sends a far LOD cube on the Voxy ingest channel. */
    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
