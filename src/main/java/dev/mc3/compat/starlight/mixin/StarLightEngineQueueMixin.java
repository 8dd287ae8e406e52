/*
 * Runs after the Starlight engine's destroyCaches returns and shrinks its increase and decrease
 * queues: an array longer than the retained cap is replaced by a small fresh one and its
 * initial-length counter set to 0, while arrays within the cap keep their counters. @Pseudo and
 * require = 0 let the mod load when the target class or method is absent.
 */
package dev.mc3.compat.starlight.mixin;

import dev.mc3.compat.starlight.StarlightQueueLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "ca.spottedleaf.starlight.common.light.StarLightEngine", remap = false)
public abstract class StarLightEngineQueueMixin {

    @Shadow protected long[] increaseQueue;
    @Shadow protected long[] decreaseQueue;
    @Shadow protected int increaseQueueInitialLength;
    @Shadow protected int decreaseQueueInitialLength;

    @Inject(method = "destroyCaches", at = @At("TAIL"), require = 0)
    private void mc3$releaseOversizedQueues(final CallbackInfo ci) {
        // Counters are updated before the arrays because retainedCounter tests the current array's
        // length; swapping the arrays first would leave them at 4096 entries, and the counters
        // would never be reset.
        this.increaseQueueInitialLength =
                StarlightQueueLimits.retainedCounter(this.increaseQueue, this.increaseQueueInitialLength);
        this.decreaseQueueInitialLength =
                StarlightQueueLimits.retainedCounter(this.decreaseQueue, this.decreaseQueueInitialLength);
        this.increaseQueue = StarlightQueueLimits.retained(this.increaseQueue);
        this.decreaseQueue = StarlightQueueLimits.retained(this.decreaseQueue);
    }
}
