package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhSlabRegistry;
import dev.mc3.compat.dh.Mc3SlabServerLevelWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slab-specific behavior on {@code DhClientServerLevel}. {@code getClientLevelWrapper()} returns
 * the slab's own client wrapper when it has one. {@code isRendering()} reports false until the
 * client side exists. {@code clientTick()} only ticks the client side of the active slab, once it
 * exists, and is skipped entirely for every other slab level.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.level.DhClientServerLevel")
public abstract class DhClientServerLevelMixin {
    /**
     * Runs at the head of getClientLevelWrapper and cancels it only for a slab level that already
     * has its own client wrapper; any other level falls through to the default lookup.
     */
    @Inject(method = "getClientLevelWrapper", at = @At("HEAD"), cancellable = true)
    private void mc3$slabClientWrapper(CallbackInfoReturnable<IClientLevelWrapper> cir) {
        DhClientServerLevel self = (DhClientServerLevel) (Object) this;
        if (self.getServerLevelWrapper() instanceof Mc3SlabServerLevelWrapper slab
            && slab.clientWrapper() != null) {
            cir.setReturnValue(slab.clientWrapper());
        }
    }

    /**
     * Reports false while clientside is still null, so callers that check isRendering never go on
     * to reach the missing client side.
     */
    @Inject(method = "isRendering", at = @At("HEAD"), cancellable = true)
    private void mc3$notRenderingBeforeConstructed(CallbackInfoReturnable<Boolean> cir) {
        DhClientServerLevel self = (DhClientServerLevel) (Object) this;
        if (self.clientside == null) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Cancels the default clientTick for every slab level, so an inactive slab is not ticked at
     * all. Levels that are not slabs are left untouched.
     */
    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private void mc3$tickActiveSlab(CallbackInfo ci) {
        DhClientServerLevel self = (DhClientServerLevel) (Object) this;
        if (self.getServerLevelWrapper() instanceof Mc3SlabServerLevelWrapper slab) {
            // Only the active slab ticks its client side here, once that client side exists.
            ClientLevelModule clientside = self.clientside;
            if (DhSlabRegistry.isActive(slab) && clientside != null) {
                // only the client side is ticked; the rest of the default tick is skipped
                clientside.clientTick();
            }
            ci.cancel();
        }
    }
}
