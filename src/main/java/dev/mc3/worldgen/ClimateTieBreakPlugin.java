package dev.mc3.worldgen;

import dev.mc3.Mc3;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The plugin of {@code mc3.mixins.json}: after the config's target-only mixins reach the climate R-tree
 * classes, applies {@link ClimateTieBreak}'s bytecode patches to them, so biome search does not depend on
 * the order of the tree's children.
 */
public final class ClimateTieBreakPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public @Nullable String getRefMapperConfig() {
        // Null means this config uses no refmap.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Every mixin of the config applies; the bytecode patching itself happens in postApply.
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public @Nullable List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
        final boolean patched;
        // ClassNode.name is the internal, slash-separated name, so the constants must use that
        // form.
        if (targetClass.name.equals(ClimateTieBreak.SUBTREE_CLASS)) {
            patched = ClimateTieBreak.patchSubTree(targetClass);
        } else if (targetClass.name.equals(ClimateTieBreak.PARAMETER_LIST_CLASS)) {
            patched = ClimateTieBreak.patchParameterList(targetClass);
        } else {
            // Other targets of the config are left as the mixins made them.
            return;
        }
        // A false result means the class did not match the expected shape, and vanilla tie
        // behaviour may remain.
        if (patched) {
            Mc3.LOGGER.info("MC3-CLIMATE patched {} for deterministic biome ties", targetClassName);
        } else {
            // A partial search patch can remain: only its first comparison may have been rewritten.
            Mc3.LOGGER.warn("MC3-CLIMATE {} did not have the expected shape; equal biome distances may still "
                    + "follow the tree's order", targetClassName);
        }
    }
}
