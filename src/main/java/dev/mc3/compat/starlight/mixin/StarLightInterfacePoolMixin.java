/*
 * Caps Starlight's cached sky and block engine pools: at the head of each release method, if the
 * matching deque already holds the maximum that StarlightQueueLimits allows, the release is
 * cancelled, so the engine is not handed back to the pool. A null deque or a pool below the cap
 * lets the original method run.
 */
package dev.mc3.compat.starlight.mixin;

import dev.mc3.compat.starlight.StarlightQueueLimits;

import java.util.ArrayDeque;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "ca.spottedleaf.starlight.common.light.StarLightInterface", remap = false)
public abstract class StarLightInterfacePoolMixin {

    @Shadow @Final protected ArrayDeque<?> cachedSkyPropagators;
    @Shadow @Final protected ArrayDeque<?> cachedBlockPropagators;

    @Inject(method = "releaseSkyLightEngine", at = @At("HEAD"), cancellable = true, require = 0)
    private void mc3$capSkyPool(final CallbackInfo ci) {
        if (this.cachedSkyPropagators != null && this.poolFull(this.cachedSkyPropagators)) {
            ci.cancel();
        }
    }

    @Inject(method = "releaseBlockLightEngine", at = @At("HEAD"), cancellable = true, require = 0)
    private void mc3$capBlockPool(final CallbackInfo ci) {
        if (this.cachedBlockPropagators != null && this.poolFull(this.cachedBlockPropagators)) {
            ci.cancel();
        }
    }

    /**
     * Reads the size while holding the deque's monitor; with a cap of 4, a deque of 4 counts as
     * full and one of 3 does not.
     */
    private boolean poolFull(final ArrayDeque<?> pool) {
        synchronized (pool) {
            return !StarlightQueueLimits.mayPool(pool.size());
        }
    }
}
