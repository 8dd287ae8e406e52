package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.mc3.compat.dh.DhLevelWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The keyed dimension name of a windowed level's DH server wrapper carries {@code #mc3slab0}, which a
 * slab's wrapper replaces by its own slab (see {@link DhLevelWindow}).
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper")
public abstract class DhServerLevelWrapperKeyMixin {

	/**
	 * Only the server wrapper is targeted; the client wrapper's keyed name is left as DH makes it.
	 */
	@Inject(method = "getKeyedLevelDimensionName", at = @At("RETURN"), cancellable = true)
	private void mc3$slabKey(CallbackInfoReturnable<String> cir) {
		// DH's own name is passed through unchanged for levels that are not windowed.
		cir.setReturnValue(DhLevelWindow.keyedName(((ILevelWrapper) (Object) this).getWrappedMcObject(),
				cir.getReturnValue()));
	}
}
