// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin (only the members MC³ uses).
package org.spongepowered.asm.mixin.extensibility;

import org.objectweb.asm.tree.ClassNode;

/** A mixin config's plugin: here, its hook on a target class after the config's mixins were applied. */
public interface IMixinConfigPlugin {
    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);
}
