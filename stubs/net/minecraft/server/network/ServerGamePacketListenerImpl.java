// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (only the members MC³ calls).
package net.minecraft.server.network;

import dev.mc3.server.MovementGate;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * The server's end of a player's play connection; making it makes it the player's connection. A
 * teleport waits for the client's ack, and the client's moves are ignored until it comes.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;
    private int tickCount;
    private @Nullable Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;
    private int awaitingTeleportTime;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /** One server tick of this connection. */
    public void tick() {
        // Vanilla's tick also ticks the player and keeps the connection alive; this stub only
        // counts ticks, for the ack wait.
        tickCount++;
    }

    /** A move of the client's player: taken unless a teleport awaits its ack. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Where MC³'s MovementGateMixin injects: the movement gate may drop the move.
        if (MovementGate.holdsMove(player, awaitingPositionFromClient != null, packet.getX(player.getX()),
                packet.getY(player.getY()), packet.getZ(player.getZ()))) {
            return;
        }
        if (awaitingPositionFromClient == null) {
            // Vanilla checks the move, such as speed and collisions, first; this stub takes the
            // position as sent.
            player.setPos(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        }
    }

    /** The client's ack of a teleport: the awaited one ends the wait. */
    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        if (awaitingPositionFromClient != null && packet.getId() == awaitingTeleport) {
            // Where MovementGateMixin injects (at the head, on the same condition).
            MovementGate.onTeleportAck(player, tickCount - awaitingTeleportTime);
            awaitingPositionFromClient = null;
        }
    }

    /** Moves the player and sends the client there; its moves are ignored until it acks. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Where MovementGateMixin injects.
        MovementGate.onTeleport(player, x, y, z);
        awaitingPositionFromClient = new Vec3(x, y, z);
        if (++awaitingTeleport == Integer.MAX_VALUE) {
            awaitingTeleport = 0;
        }
        awaitingTeleportTime = tickCount;
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        connection.send(new ClientboundPlayerPositionPacket(awaitingTeleport, x, y, z));
    }

    /** The connection ended: the player leaves the server. */
    public void onDisconnect(DisconnectionDetails details) {
        // Where MovementGateMixin injects.
        MovementGate.onDisconnect(player);
        player.level().getServer().getPlayerList().remove(player);
    }
}
