package dev.mc3.net;

import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.CubeTracker;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers MC³'s payload channels and sends payloads to players. A client that did not register
 * the compact (v3) cube or light channel gets the legacy array form of the same payload.
 */
public final class Mc3Networking {
    private Mc3Networking() {}

    /**
     * Registers every payload type with its codec on the side that receives it and the server's
     * receiver of resync requests. Called once from {@code Mc3Server.init}.
     */
    public static void init() {
        // Both the compact and the legacy form of each cube and light payload are registered, so
        // the fallbacks in sendCube and sendLight always have a channel to send on.
        var toClient = PayloadTypeRegistry.playS2C();
        toClient.register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.CODEC);
        toClient.register(CubeWithLightPayload.TYPE, CubeWithLightPayload.CODEC);
        toClient.register(CubeLightV2Payload.TYPE, CubeLightV2Payload.CODEC);
        toClient.register(CubeLightPayload.TYPE, CubeLightPayload.CODEC);
        toClient.register(CubeBlockUpdatesPayload.TYPE, CubeBlockUpdatesPayload.CODEC);
        toClient.register(CubeBlockEntityUpdatePayload.TYPE, CubeBlockEntityUpdatePayload.CODEC);
        toClient.register(VoxyIngestPayload.TYPE, VoxyIngestPayload.CODEC);
        // Resync requests are the only payload that travels from client to server.
        PayloadTypeRegistry.playC2S().register(CubeResyncRequestPayload.TYPE, CubeResyncRequestPayload.CODEC);
        // Fabric runs the handler on the server thread, where the cube sender lives.
        ServerPlayNetworking.registerGlobalReceiver(CubeResyncRequestPayload.TYPE,
                (payload, context) -> CubeTracker.sender(context.player()).requestResync(payload.cubes()));
    }

    /** Whether the player's client registered the Voxy ingest channel. */
    public static boolean supportsVoxyIngest(ServerPlayer player) {
        // canSend is true only when the client registered the channel, so a client without Voxy
        // never gets these payloads.
        return ServerPlayNetworking.canSend(player, VoxyIngestPayload.TYPE);
    }

    /** Sends a far LOD cube on the Voxy ingest channel. */
    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /** Sends a cube's blocks, block entities and light. */
    public static void sendCube(ServerPlayer player, CubeWithLightV2Payload payload) {
        // A client that lacks the v3 channel gets the legacy payload, with each light layer
        // expanded to a full 2048-byte array, or null for an absent one.
        if (ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
        } else {
            ServerPlayNetworking.send(player, new CubeWithLightPayload(payload.cubePos(), payload.sectionData(),
                    payload.blockEntities(), payload.skyLight().toLegacyBytes(), payload.blockLight().toLegacyBytes()));
        }
    }

    /** Sends a cube's changed light. */
    public static void sendLight(ServerPlayer player, CubeLightV2Payload payload) {
        // This is the same fallback as in sendCube: the legacy light payload goes to clients
        // without the v3 light channel.
        ServerPlayNetworking.send(player, ServerPlayNetworking.canSend(player, CubeLightV2Payload.TYPE)
                ? payload : payload.toLegacyPayload());
    }

    /** Sends block changes inside one cube. */
    public static void sendBlockUpdates(ServerPlayer player, CubeBlockUpdatesPayload payload) {
        // Block and block-entity updates have one form only, so they are sent without a channel
        // check.
        ServerPlayNetworking.send(player, payload);
    }

    /** Sends a block entity's update or removal. */
    public static void sendBlockEntityUpdate(ServerPlayer player, CubeBlockEntityUpdatePayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
