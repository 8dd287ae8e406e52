// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Only JOIN and DISCONNECT exist in this stub; Fabric API's class also has INIT, which fires
 * before JOIN.
 */
public final class ServerPlayConnectionEvents {
    /** A player's play connection is ready to carry payloads. */
    public static final Event<Join> JOIN = new Event<>(l -> (handler, sender, server) -> l.forEach(e -> e.onPlayReady(handler, sender, server)));
    /** A player's play connection closed. */
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (handler, server) -> l.forEach(e -> e.onPlayDisconnect(handler, server)));

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
