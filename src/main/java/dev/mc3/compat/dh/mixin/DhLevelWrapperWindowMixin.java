package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.mc3.compat.dh.DhLevelWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * DH's server and client wrappers of a windowed level report the window: its floor as the min height
 * and {@value dev.mc3.compat.dh.DistantHorizonsCompat#WINDOW_HEIGHT} as the height (see {@link DhLevelWindow}).
 */
@Pseudo
@Mixin(targets = {"com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper",
		"com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper"})
public abstract class DhLevelWrapperWindowMixin {

	// Injected at RETURN so that DH's own value is computed first and passed on for levels that
	// are not windowed.
	@Inject(method = "getMinHeight", at = @At("RETURN"), cancellable = true)
	private void mc3$windowMinY(CallbackInfoReturnable<Integer> cir) {
		// The cast goes through Object because the mixin class itself does not implement
		// ILevelWrapper; the targeted wrappers do.
		cir.setReturnValue(DhLevelWindow.minHeight(((ILevelWrapper) (Object) this).getWrappedMcObject(),
				cir.getReturnValue()));
	}

	@Inject(method = "getMaxHeight", at = @At("RETURN"), cancellable = true)
	private void mc3$windowHeight(CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(DhLevelWindow.maxHeight(((ILevelWrapper) (Object) this).getWrappedMcObject(),
				cir.getReturnValue()));
	}
}
