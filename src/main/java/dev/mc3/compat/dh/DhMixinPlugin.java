package dev.mc3.compat.dh;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The plugin of {@code mc3-dh.mixins.json}: its mixins target exact Distant Horizons internals, so
 * they apply only where {@link DistantHorizonsCompat#shouldApply} holds for the installed DH.
 */
public final class DhMixinPlugin implements IMixinConfigPlugin {

	private boolean apply;

	@Override
	public void onLoad(String mixinPackage) {
		this.apply = DistantHorizonsCompat.shouldApply(
				FabricLoader.getInstance().isModLoaded(DistantHorizonsCompat.MOD_ID),
				DistantHorizonsCompat.installedVersion());
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return this.apply;
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
