package dev.mc3.compat.voxy.mixin;

import dev.mc3.Mc3;
import dev.mc3.compat.voxy.VoxyTopLevelWindow;

import java.util.function.LongConsumer;

import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the stock RenderDistanceTracker's cell handling with a
 * {@link VoxyTopLevelWindow} that also follows the camera's Y and hands back
 * the add/remove deltas for the top-level nodes.
 */
@Mixin(RenderDistanceTracker.class)
public abstract class VoxyTopLevelWindowMixin {
    @Shadow @Final private LongConsumer addTopLevelNode;
    @Shadow @Final private LongConsumer removeTopLevelNode;
    @Shadow @Final private int minSec;
    @Shadow @Final private int maxSec;

    /**
     * Upper bound on cell work done per update call, so a large recentre is spread over several
     * frames.
     */
    @Unique private static final int MC3_BUDGET = 1280;

    @Unique private VoxyTopLevelWindow mc3$window;
    @Unique private long mc3$recentreStart;
    @Unique private int mc3$recentreFrom;

    /**
     * Created lazily because the shadowed bounds and consumers are only set once the tracker's
     * constructor has run.
     */
    @Unique
    private VoxyTopLevelWindow mc3$window() {
        if (mc3$window == null) {
            mc3$window = new VoxyTopLevelWindow(this.minSec, this.maxSec,
                    this.addTopLevelNode, this.removeTopLevelNode);
        }
        return mc3$window;
    }

    @Unique
    private static int mc3$cameraY() {
        // floor, not truncation, so a negative camera Y maps to the row below
        return (int) Math.floor(VoxyTopLevelWindow.cameraY);
    }

    /**
     * Cancelling replaces the stock handling entirely; the window alone issues add and remove node
     * callbacks.
     */
    @Inject(method = "add(II)V", at = @At("HEAD"), cancellable = true)
    private void mc3$add(int cellX, int cellZ, CallbackInfo ci) {
        mc3$window().addCell(cellX, cellZ, mc3$cameraY());
        ci.cancel();
    }

    @Inject(method = "rem(II)V", at = @At("HEAD"), cancellable = true)
    private void mc3$rem(int cellX, int cellZ, CallbackInfo ci) {
        mc3$window().removeCell(cellX, cellZ);
        ci.cancel();
    }

    /**
     * Runs after the stock method returns, so the window updates on every call, whether or not the
     * stock tracker changed anything.
     */
    @Inject(method = "setCenterAndProcess(DD)Z", at = @At("RETURN"), cancellable = true)
    private void mc3$recentre(double x, double z, CallbackInfoReturnable<Boolean> cir) {
        VoxyTopLevelWindow window = mc3$window();
        int before = window.windowMin();
        boolean pending = window.update(mc3$cameraY(), MC3_BUDGET);
        if (window.windowMin() != before) {
            // Time the whole convergence, not a single call: a recentre may take
            // several frames before nothing is pending.
            this.mc3$recentreStart = System.nanoTime();
            this.mc3$recentreFrom = before;
        }
        // A zero start marks that no recentre is being timed, so the log line is written once per
        // convergence.
        if (!pending && this.mc3$recentreStart != 0) {
            Mc3.LOGGER.info("MC3 Voxy window recentred: rows {} -> {} in {} ms",
                    this.mc3$recentreFrom, window.windowMin(),
                    (System.nanoTime() - this.mc3$recentreStart) / 1_000_000);
            this.mc3$recentreStart = 0;
        }
        // While the window converges, report a change so the renderer keeps processing.
        if (pending) {
            // Only forces true; a stock true result is never turned to false.
            cir.setReturnValue(true);
        }
    }
}
