/*
 * Wraps the executor wait in PriorityTaskPicker.shutdownNow. On any other thread it waits as
 * before. On the render thread it passes the total timeout in nanoseconds, a 5 ms slice, a
 * nanosecond clock, the render queue runner and a sliced version of the original wait to
 * DhShutdownPump.await.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;

import dev.mc3.compat.dh.DhShutdownPump;

import java.util.concurrent.TimeUnit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When {@code shutdownNow} waits for an executor on the render thread, the wait is split into
 * short slices and the render thread's queued tasks are run between them.
 */
@Pseudo
@Mixin(PriorityTaskPicker.class)
public abstract class DhShutdownPumpMixin {
    /**
     * 5 ms is 5,000,000 ns, so a 1 s timeout spans 200 such slices.
     */
    private static final long SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(5);

    @WrapOperation(
        method = "shutdownNow",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/threading/PriorityTaskPicker$Executor;awaitTermination(JLjava/util/concurrent/TimeUnit;)Z")
    )
    private boolean mc3$pumpRenderQueueWhileWaiting(PriorityTaskPicker.Executor executor, long timeout, TimeUnit unit,
            Operation<Boolean> original) {
        RenderThreadTaskHandler handler = RenderThreadTaskHandler.INSTANCE;
        // A missing handler, or any thread that is not the render thread, gets the original wait
        // with its own timeout and unit.
        if (handler == null || !handler.isCurrentThread()) {
            return original.call(executor, timeout, unit);
        }
        try {
            // The timeout is converted to nanoseconds once. Each slice calls the original
            // awaitTermination in nanoseconds, so the caller's unit does not reach the slices.
            return DhShutdownPump.await(
                unit.toNanos(timeout), SLICE_NANOS, System::nanoTime,
                handler::runRenderThreadTasks,
                nanos -> original.call(executor, nanos, TimeUnit.NANOSECONDS));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before rethrowing, so callers further up can still
            // see it. The checked exception is then wrapped in an unchecked RuntimeException.
            Thread.currentThread().interrupt();
            throw new RuntimeException(interrupted);
        }
    }
}
