package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.SurfaceAirFloor;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Selects clay bands with {@link Math#floorMod(int,int)} so negative heights index the band
 * palette the same way as positive ones.
 */
@Mixin(SurfaceSystem.class)
public abstract class SurfaceSystemBandMixin {
    /**
     * Palette indexed by the band position; an empty array would make floorMod divide by zero.
     */
    @Shadow @Final private BlockState[] clayBands;
    @Shadow @Final private NormalNoise clayBandsOffsetNoise;

    /**
     * Air skipping is on unless the system property {@code mc3.surfaceAirSkip} is {@code false}.
     */
    @Unique
    private static final boolean MC3_AIR_SKIP =
            !"false".equalsIgnoreCase(System.getProperty("mc3.surfaceAirSkip"));

    /**
     * Lets surface building start at the floor computed from the chunk's sections instead of the
     * chunk's minimum Y, skipping air below the lowest section.
     */
    @Redirect(method = "buildSurface", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getMinY()I"))
    private int mc3$skipAirBelowLowestSection(ChunkAccess chunk) {
        // Read first so the vanilla floor is still returned when air skipping is disabled.
        int minY = chunk.getMinY();
        if (!MC3_AIR_SKIP) return minY;
        return SurfaceAirFloor.floorY(chunk.getSections(), minY);
    }

    /**
     * Replaces the vanilla band lookup entirely; the original body never runs.
     */
    @Inject(method = "getBand", at = @At("HEAD"), cancellable = true)
    private void mc3$getBandFloorMod(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        // Noise is sampled at y 0, so the offset depends only on x and z and shifts a whole
        // column's bands together.
        int offset = (int) Math.round(clayBandsOffsetNoise.getValue(x, 0.0, z) * 4.0);
        // floorMod keeps the index in 0..length-1 for negative sums, e.g. -1 with 64 bands gives
        // 63, where % would give -1.
        cir.setReturnValue(clayBands[Math.floorMod(y + offset, clayBands.length)]);
    }

}
