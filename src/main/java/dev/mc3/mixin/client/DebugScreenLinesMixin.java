/*
 * Adds MC³'s debug lines to the list the host builds for the F3 screen's left column, using the
 * shadowed client instance.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.Mc3DebugOverlay;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds MC³'s lines to the F3 screen's left column. */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenLinesMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * At RETURN the host has filled its list, and that same returned list is handed to appendLines
     * rather than replaced.
     */
    @Inject(method = "getGameInformation", at = @At("RETURN"))
    private void mc3$appendLines(CallbackInfoReturnable<List<String>> cir) {
        Mc3DebugOverlay.appendLines(minecraft, cir.getReturnValue());
    }
}
