/*
 * Mixin config plugin that applies all of its config's mixins or none of them. The choice is made
 * once in onLoad: DH must be loaded and its installed version must pass
 * DistantHorizonsCompat.shouldApply. shouldApplyMixin returns that stored flag for every target.
 * The other hooks do nothing or return null.
 */
package dev.mc3.compat.dh;

import java.util.List;
import java.util.Set;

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
		// Mixin calls onLoad before it asks shouldApplyMixin, so the flag is set before it is
		// read.
		this.apply = DistantHorizonsCompat.shouldApply(
				FabricLoader.getInstance().isModLoaded(DistantHorizonsCompat.MOD_ID),
				DistantHorizonsCompat.installedVersion());
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return this.apply;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Returning null adds no mixins beyond the ones the config lists.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
