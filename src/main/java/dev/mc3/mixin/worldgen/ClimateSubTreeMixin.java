package dev.mc3.mixin.worldgen;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Target-only mixin on the climate R-tree's subtree, so that the config plugin
 * ({@link dev.mc3.worldgen.ClimateTieBreakPlugin}) gets the class to patch its search.
 */
@Mixin(targets = "net.minecraft.world.level.biome.Climate$RTree$SubTree")
public abstract class ClimateSubTreeMixin {
}
