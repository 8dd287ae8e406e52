// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin (its seven methods, none with a body).
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/**
 * A mixin config's plugin: told the config's package when the config loads, asked for a refmap, per
 * mixin and target whether it applies, and for extra mixins, shown the targets, and hooked on a target
 * class before and after the config's mixins are applied.
 */
public interface IMixinConfigPlugin {
    void onLoad(String mixinPackage);

    String getRefMapperConfig();

    boolean shouldApplyMixin(String targetClassName, String mixinClassName);

    void acceptTargets(Set<String> myTargets, Set<String> otherTargets);

    List<String> getMixins();

    void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);

    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);
}
