package dev.mc3.mixin.client;

import dev.mc3.client.ClientPacketLane;

import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The task drain of the client's main thread: each drain is one frame of the packet backlog, the
 * control lane runs first and after every task, and each task's time is charged to its packet.
 */
@Mixin(BlockableEventLoop.class)
public abstract class MainThreadDrainMixin {
    /**
     * The HEAD and TAIL hooks bracket one whole drain; afterTask runs once per task in between.
     */
    @Inject(method = "runAllTasks", at = @At("HEAD"))
    private void mc3$frameBegin(CallbackInfo ci) {
        ClientPacketLane.drainBegin((BlockableEventLoop<?>) (Object) this);
    }

    /**
     * A RETURN hook fires only when doRunTask returns normally, not when the task throws.
     */
    @Inject(method = "doRunTask", at = @At("RETURN"))
    private void mc3$afterTask(Runnable task, CallbackInfo ci) {
        ClientPacketLane.afterTask((BlockableEventLoop<?>) (Object) this);
    }

    @Inject(method = "runAllTasks", at = @At("TAIL"))
    private void mc3$frameEnd(CallbackInfo ci) {
        ClientPacketLane.drainEnd((BlockableEventLoop<?>) (Object) this);
    }
}
