// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (only the members MC³ calls).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.MemoryConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of the play channels: receivers of client payloads and sends to a player. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False when the channel already has a receiver, which stays. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        MemoryConnection connection = MemoryConnection.of(player);
        if (connection == null) {
            throw new IllegalStateException(player.getGameProfile().name() + " is not connected");
        }
        connection.sendToClient(payload);
    }

    /** Whether the player's client registered a receiver for the channel. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        MemoryConnection connection = MemoryConnection.of(player);
        return connection != null && connection.clientReceives(type.id());
    }

    /** Host side: hands a decoded payload from the player's client to its receiver, if its channel has one. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            // Runs the receiver at once on the calling thread, where Fabric hands it to the server
            // thread.
            handler.receive(payload, () -> player);
        }
    }

    /** Handles a payload on the server thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Who sent the payload. */
    public interface Context {
        ServerPlayer player();
    }
}
