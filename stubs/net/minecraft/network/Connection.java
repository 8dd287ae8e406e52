// Stand-in for Minecraft's net.minecraft.network.Connection (only the members MC³ calls).
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.Packet;
import org.jetbrains.annotations.Nullable;

/** A player's network link; an integrated server's own client is joined in memory. */
public class Connection {
    private final boolean memory;
    private final Queue<Packet<?>> sent = new ConcurrentLinkedQueue<>();

    public Connection(boolean memory) {
        this.memory = memory;
    }

    public boolean isMemoryConnection() {
        return memory;
    }

    /** Sends a packet to the other side, which takes it with {@link #poll}. */
    public void send(Packet<?> packet) {
        // Only queued; Minecraft's send goes out through netty.
        sent.add(packet);
    }

    /** The oldest packet sent and not yet taken, or null. */
    public @Nullable Packet<?> poll() {
        return sent.poll();
    }
}
