// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin (only the members MC³ uses).
package org.spongepowered.asm.mixin.extensibility;

import org.objectweb.asm.tree.ClassNode;

/**
 * A mixin config's plugin: told the config's package when the config loads, asked per mixin and
 * target whether it applies (a plugin with no opinion applies them all), and hooked on a target class
 * after the config's mixins were applied.
 */
public interface IMixinConfigPlugin {
    default void onLoad(String mixinPackage) {
    }

    default boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);
}
