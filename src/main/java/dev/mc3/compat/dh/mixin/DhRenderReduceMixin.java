/*
 * Swaps the reducing list's removeLeastImportantSegments for DhRenderReduce's version while
 * DhRenderReduce.windowed() is true. Otherwise the original method runs.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.util.RenderDataPointReducingList;

import dev.mc3.compat.dh.DhRenderReduce;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In windowed worlds, segment reduction is done by DhRenderReduce instead. */
@Pseudo
@Mixin(RenderDataPointReducingList.class)
public abstract class DhRenderReduceMixin {
    @Inject(
        method = "removeLeastImportantSegments",
        at = @At("HEAD"),
        cancellable = true
    )
    private void mc3$noAirBridging(int segmentIndexStart, CallbackInfoReturnable<Boolean> cir) {
        // DhRenderTransformMixin sets this flag through setWindowed at the head of each
        // full-to-render transform.
        if (DhRenderReduce.windowed()) {
            // Setting the return value cancels the original body. The list and start index are
            // passed on unchanged.
            cir.setReturnValue(DhRenderReduce.removeLeastImportantSegments(
                (RenderDataPointReducingList) (Object) this, segmentIndexStart));
        }
    }
}
