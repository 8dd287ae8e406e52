package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.TeleportCatchupTrace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The movement gate: a player moves only while the envelope of cubes around it (its standing box
 * widened by {@link #MARGIN} blocks) is ready, each cube a referenced resident of the level's
 * repository whose payload the player holds ({@link MovementGateWedgeLog#firstUnreadyCube}). A
 * movement packet (one per client tick) is held while the envelope where the player stands is not
 * ready, and rejected while the envelope at its target is not; either way the client is sent back
 * to where the server keeps the player. {@code MovementGateMixin} joins it to the server's packet
 * listener, which also reports here teleports, their acks and disconnects; {@link MovementGateWedgeLog}
 * logs what the gate does. A teleport out of the player's cube starts a {@link TeleportCatchupTrace}
 * episode whose shell is the destination's near neighbourhood. Server thread only: the first pass of
 * a packet handler on the network thread is let through.
 */
public final class MovementGate {
    /** Blocks around the player's box whose cubes must be ready. */
    static final double MARGIN = 1.0;
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;

    private MovementGate() {}

    /** A move of the player to x, y, z; true when the gate drops it. */
    public static boolean holdsMove(ServerPlayer player, boolean awaitingTeleport, double x, double y, double z) {
        // The handler's first pass runs on the network thread. It is let through so that only the
        // pass on the server thread is judged.
        if (!player.level().getServer().isSameThread()) {
            return false;
        }
        if (awaitingTeleport) {
            // The listener ignores the move itself until the client acks the teleport.
            MovementGateWedgeLog.observeAwaitingIgnored();
            return false;
        }
        // Checked first: while the cubes where the player stands are not ready, every move is
        // held, whatever its target.
        AABB here = envelope(player.getX(), player.getY(), player.getZ());
        if (MovementGateWedgeLog.firstUnreadyCube(player, here) != null) {
            MovementGateWedgeLog.observeBlock(player, here);
        } else {
            // Logged before the target is checked, so a release can be followed by a reject in the
            // same packet.
            MovementGateWedgeLog.observeRelease(player);
            AABB there = envelope(x, y, z);
            if (MovementGateWedgeLog.firstUnreadyCube(player, there) == null) {
                return false;
            }
            MovementGateWedgeLog.observePacketReject(player, there, new Vec3(x, y, z));
        }
        // Sends the client back to the server's position and rotation. Until the client acks, its
        // moves come in with awaitingTeleport and pass above.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        return true;
    }

    /** The player's box standing at x, y, z, widened by the margin. */
    private static AABB envelope(double x, double y, double z) {
        // For example, at 0, 64, 0: side is 0.3 + 1.0 = 1.3, so the box spans x and z from -1.3 to
        // 1.3 and y from 63 to 66.8.
        double side = HALF_WIDTH + MARGIN;
        return new AABB(x - side, y - MARGIN, z - side, x + side, y + HEIGHT + MARGIN, z + side);
    }

    /** The client acked the awaited teleport {@code latencyTicks} after it was sent. */
    public static void onTeleportAck(ServerPlayer player, long latencyTicks) {
        if (player.level().getServer().isSameThread()) {
            MovementGateWedgeLog.observeTeleportAck(player, latencyTicks);
        }
    }

    /** The player's connection ended. */
    public static void onDisconnect(ServerPlayer player) {
        MovementGateWedgeLog.forget(player);
    }

    /** The server teleports the player to x, y, z; one out of its cube is traced. */
    public static void onTeleport(ServerPlayer player, double x, double y, double z) {
        // Floored so negative coordinates fall in the lower block: x = -0.5 lands in block -1.
        CubePos destination = CubePos.ofBlock(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        if (!TeleportCatchupTrace.enabled()
                || destination.equals(CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ()))) {
            return;
        }
        TeleportCatchupTrace.onTeleport(destination, "tp");
        int radius = TeleportCatchupTrace.NEAR_RADIUS;
        List<CubePos> shell = new ArrayList<>();
        // Up to (2r+1)^3 cubes, 27 for radius 1. Offsets for which tryOffset gives no position are
        // left out.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    destination.tryOffset(dx, dy, dz).ifPresent(shell::add);
                }
            }
        }
        TeleportCatchupTrace.setShell(shell);
    }
}
