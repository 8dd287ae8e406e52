/*
 * Injects into C2ME's ReadFromDisk so that in asyncSave the executor obtained from ExecutorManager
 * is swapped for one wrapped by StubCoveredColumns.executeAfterSaveBarrier, using the barrier
 * carried on the chunk data being saved.
 */
package dev.mc3.compat.c2me.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;

import java.util.concurrent.Executor;

import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Wraps the executor C2ME uses in asyncSave so the chunk data is only encoded after the
 * pending stub saves attached to it have completed.
 */
@Pseudo
@Mixin(targets = "com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk", remap = false)
public abstract class C2MEStubSaveBarrierMixin {
    @WrapOperation(
            method = "asyncSave",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/ishland/flowsched/executor/ExecutorManager;executor(I)Ljava/util/concurrent/Executor;"
            ),
            require = 0
    )
    private Executor mc3$encodeAfterStubSaves(
            @Coerce Object manager, int priority, Operation<Executor> original,
            @Local SerializableChunkData data) {
        // Uses the same manager and priority as the wrapped call; the cast assumes
        // SerializableChunkData implements StubSaveBarrierAccess.
        Executor executor = original.call(manager, priority);
        return StubCoveredColumns.executeAfterSaveBarrier(
                ((StubSaveBarrierAccess) data).mc3$stubSaveBarrier(), executor);
    }
}
