package dev.mc3.mixin.client;

import dev.mc3.client.ClientPacketLane;

import net.minecraft.network.protocol.Packet;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The packet scheduling hook: where the host hands a received packet's handling to the main thread,
 * {@link ClientPacketLane} stamps it for the backlog and picks its lane.
 */
@Mixin(targets = "net.minecraft.network.protocol.PacketUtils")
public abstract class PacketSchedulingMixin {
    /**
     * Replaces the host's execute call, so the task reaches the main thread only through
     * ClientPacketLane.schedule. The trailing parameters are the arguments of the enclosing
     * method.
     */
    @Redirect(method = "ensureRunningOnSameThread", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/thread/BlockableEventLoop;execute(Ljava/lang/Runnable;)V"))
    private static void mc3$schedule(BlockableEventLoop<?> executor, Runnable task, Packet<?> packet,
            @Coerce Object listener, BlockableEventLoop<?> target) {
        ClientPacketLane.schedule(executor, task, packet);
    }
}
