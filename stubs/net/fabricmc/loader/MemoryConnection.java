// Example host: stands in for Minecraft's in-memory Connection between the integrated server and its client.
package net.fabricmc.loader;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * One player's link: each payload is encoded with its registered codec when sent, queued, and decoded
 * on the other side when that side next delivers, then handed to its receiver. Counts payloads and
 * bytes per channel.
 */
public final class MemoryConnection {
    private static final Map<ServerPlayer, MemoryConnection> BY_PLAYER = new ConcurrentHashMap<>();
    private static volatile @Nullable MemoryConnection client;

    private final ServerPlayer player;
    private final Queue<Frame> toClient = new ConcurrentLinkedQueue<>();
    private final Queue<Frame> toServer = new ConcurrentLinkedQueue<>();
    private final Map<String, long[]> seen = new TreeMap<>();

    private record Frame(Identifier id, ByteBuf bytes) {
    }

    private MemoryConnection(ServerPlayer player) {
        this.player = player;
    }

    /** Connects the player; this client's connection until closed. */
    public static MemoryConnection open(ServerPlayer player) {
        MemoryConnection connection = new MemoryConnection(player);
        BY_PLAYER.put(player, connection);
        client = connection;
        return connection;
    }

    public static @Nullable MemoryConnection of(ServerPlayer player) {
        return BY_PLAYER.get(player);
    }

    public static @Nullable MemoryConnection client() {
        return client;
    }

    public void close() {
        BY_PLAYER.remove(player, this);
        if (client == this) {
            client = null;
        }
        toClient.clear();
        toServer.clear();
    }

    public boolean clientReceives(Identifier id) {
        // Asks the client's global receivers directly; Fabric instead checks the channels the
        // client announced when joining.
        return ClientPlayNetworking.getGlobalReceivers().contains(id);
    }

    public void sendToClient(CustomPacketPayload payload) {
        // Every payload is encoded and decoded, unlike Minecraft's local connection, which passes
        // packet objects across without encoding them.
        toClient.add(encode(PayloadTypeRegistry.playS2C(), payload, "S2C"));
    }

    public void sendToServer(CustomPacketPayload payload) {
        toServer.add(encode(PayloadTypeRegistry.playC2S(), payload, "C2S"));
    }

    /** Decodes what the server sent and hands it to the client's receivers; returns how many arrived. */
    public int deliverToClient() {
        int count = 0;
        for (Frame frame; (frame = toClient.poll()) != null; count++) {
            ClientPlayNetworking.receive(decode(PayloadTypeRegistry.playS2C(), frame));
        }
        return count;
    }

    /** Decodes what the client sent and hands it to the server's receivers; returns how many arrived. */
    public int deliverToServer() {
        int count = 0;
        for (Frame frame; (frame = toServer.poll()) != null; count++) {
            ServerPlayNetworking.receive(player, decode(PayloadTypeRegistry.playC2S(), frame));
        }
        return count;
    }

    /** One line per direction and channel: payloads and bytes. */
    public synchronized List<String> summary() {
        List<String> lines = new ArrayList<>();
        seen.forEach((channel, counts) -> lines.add(channel + ": " + counts[0] + " payloads, " + counts[1] + " bytes"));
        return lines;
    }

    private Frame encode(PayloadTypeRegistry<FriendlyByteBuf> registry, CustomPacketPayload payload, String direction) {
        Identifier id = payload.type().id();
        ByteBuf bytes = Unpooled.buffer();
        registry.codec(id).encode(new FriendlyByteBuf(bytes), payload);
        synchronized (this) {
            long[] counts = seen.computeIfAbsent(direction + " " + id, k -> new long[2]);
            counts[0]++;
            counts[1] += bytes.readableBytes();
        }
        return new Frame(id, bytes);
    }

    private static CustomPacketPayload decode(PayloadTypeRegistry<FriendlyByteBuf> registry, Frame frame) {
        CustomPacketPayload payload = registry.codec(frame.id()).decode(new FriendlyByteBuf(frame.bytes()));
        if (frame.bytes().isReadable()) {
            throw new DecoderException("Payload " + frame.id() + " left " + frame.bytes().readableBytes() + " bytes unread");
        }
        return payload;
    }
}
