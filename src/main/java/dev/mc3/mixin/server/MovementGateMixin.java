/*
 * Ties MovementGate to each player's server packet listener. A move packet is offered to the gate
 * before the host handles it and is dropped when the gate holds it. A teleport the server sends,
 * the client's ack of the awaited teleport and the disconnect are reported as they happen. The
 * shadowed fields give the gate the player and the listener's own teleport-wait state.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.MovementGate;

import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The movement gate's joins on the server's packet listener ({@link MovementGate}): each movement
 * packet passes the gate, which may drop it; teleports, the awaited teleport's ack and the
 * disconnect are reported to it.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MovementGateMixin {
    @Shadow public ServerPlayer player;
    /**
     * Non-null while the server waits for the client to confirm a teleport; the gate learns of
     * that wait only through this field.
     */
    @Shadow private @Nullable Vec3 awaitingPositionFromClient;
    @Shadow private int awaitingTeleport;
    @Shadow private int awaitingTeleportTime;
    @Shadow private int tickCount;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void mc3$gateMove(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // A move packet may omit coordinates, and getX/getY/getZ then fall back to the player's
        // current position, so the gate always gets a full target.
        if (MovementGate.holdsMove(player, awaitingPositionFromClient != null, packet.getX(player.getX()),
                packet.getY(player.getY()), packet.getZ(player.getZ()))) {
            ci.cancel();
        }
    }

    @Inject(method = "handleAcceptTeleportPacket", at = @At("HEAD"))
    private void mc3$teleportAcked(ServerboundAcceptTeleportationPacket packet, CallbackInfo ci) {
        // Only the ack whose id matches the awaited teleport counts. The gate gets the round trip
        // in ticks: a teleport sent at tick 100 and acked at 103 gives 3.
        if (awaitingPositionFromClient != null && packet.getId() == awaitingTeleport) {
            MovementGate.onTeleportAck(player, tickCount - awaitingTeleportTime);
        }
    }

    /**
     * HEAD runs before the host records this teleport as the awaited one.
     */
    @Inject(method = "teleport(DDDFF)V", at = @At("HEAD"))
    private void mc3$teleported(double x, double y, double z, float yRot, float xRot, CallbackInfo ci) {
        MovementGate.onTeleport(player, x, y, z);
    }

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void mc3$forget(CallbackInfo ci) {
        MovementGate.onDisconnect(player);
    }
}
