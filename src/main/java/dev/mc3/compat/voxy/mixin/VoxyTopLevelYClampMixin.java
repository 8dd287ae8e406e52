/*
 * Rewrites three arguments that VoxyRenderSystem hands to its RenderDistanceTracker. The lowest
 * and highest section rows passed to the tracker's constructor both go through the same
 * VoxySectionYBounds clamp, keyed on whether VoxyKeyPacking is active. The radius passed to the
 * tracker's setRenderDistance is replaced by the effective ring radius for the client's current
 * level, which may be smaller on cubic levels.
 */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.Mc3;
import dev.mc3.client.CubicClientState;
import dev.mc3.compat.voxy.VoxyKeyPacking;
import dev.mc3.compat.voxy.VoxySectionYBounds;

import me.cortex.voxy.client.core.VoxyRenderSystem;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Clamps the Y rows handed to Voxy's
 * {@link me.cortex.voxy.client.core.rendering.RenderDistanceTracker} and, on
 * cubic worlds, caps the top-level ring radius so every occupied row fits
 * within the node capacity.
 */
@Mixin(VoxyRenderSystem.class)
public abstract class VoxyTopLevelYClampMixin {

    /**
     * Index 1 is the tracker's lowest section row, and index 2 below is its highest. Both rows use
     * the same key-packing flag, so the tracker gets a consistently clamped Y range.
     */
    @ModifyArg(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;<init>(IIILjava/util/function/LongConsumer;Ljava/util/function/LongConsumer;)V"),
            index = 1)
    private int mc3$clampMinTopLevelY(int minSec) {
        return VoxySectionYBounds.clampTopLevelY(minSec, VoxyKeyPacking.isActive());
    }

    @ModifyArg(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;<init>(IIILjava/util/function/LongConsumer;Ljava/util/function/LongConsumer;)V"),
            index = 2)
    private int mc3$clampMaxTopLevelY(int maxSec) {
        return VoxySectionYBounds.clampTopLevelY(maxSec, VoxyKeyPacking.isActive());
    }

    /**
     * Only the argument at the tracker call is replaced, so the tracker's ring radius is the
     * capped value.
     */
    @ModifyArg(method = "setRenderDistance",
            at = @At(value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;setRenderDistance(I)V"),
            index = 0)
    private int mc3$clampCubicTopLevelCapacity(int renderDistance) {
        int effective = VoxySectionYBounds.effectiveRingRadius(
                renderDistance, CubicClientState.isCubic(Minecraft.getInstance().level));
        // The warning fires only when the cap lowered the radius, so unchanged radii log nothing.
        if (effective != renderDistance) {
            Mc3.LOGGER.warn(
                    "MC\u00b3 capped Voxy's cubic top-level ring radius from {} to {} to fit {} Y rows within its {}-node capacity",
                    renderDistance, effective,
                    VoxySectionYBounds.WINDOW_ROWS, VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY);
        }
        return effective;
    }
}
