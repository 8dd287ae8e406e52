package dev.mc3.mixin.worldgen;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Target-only mixin on the climate parameter list, so that the config plugin
 * ({@link dev.mc3.worldgen.ClimateTieBreakPlugin}) gets the class to add its flat index.
 */
@Mixin(targets = "net.minecraft.world.level.biome.Climate$ParameterList")
public abstract class ClimateParameterListMixin {
}
