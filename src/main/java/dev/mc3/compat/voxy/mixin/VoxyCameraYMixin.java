package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyTopLevelWindow;

import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.Viewport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the camera's Y at the top of {@code VoxyRenderSystem.renderOpaque}, where
 * the Viewport carries the current camera pose, so the top-level window can follow
 * the player vertically.
 */
@Mixin(VoxyRenderSystem.class)
public abstract class VoxyCameraYMixin {

    /**
     * Runs at the head, before any rendering in the call, so the window reads the camera Y of the
     * frame about to be drawn.
     */
    @Inject(method = "renderOpaque(Lme/cortex/voxy/client/core/rendering/Viewport;II)V",
            at = @At("HEAD"))
    private void mc3$captureCameraY(Viewport<?> viewport, int frameBufferId,
                                    int lodRadiusReduction, CallbackInfo ci) {
        // With a null viewport the previous camera Y is kept, not reset.
        if (viewport != null) {
            VoxyTopLevelWindow.cameraY = viewport.cameraY;
        }
    }
}
