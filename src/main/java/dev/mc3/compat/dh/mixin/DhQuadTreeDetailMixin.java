package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;

import dev.mc3.compat.dh.DhSlabRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code calcExpectedDetailLevel} measures the lod-to-player distance in 2D.
 * The horizontal distance is handed to {@code DhSlabRegistry.distance3d},
 * which can add the vertical part for the level before the detail level is
 * chosen.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree")
public abstract class DhQuadTreeDetailMixin {
    /**
     * The level is passed on so the distance can be adjusted for that particular level.
     */
    @Shadow @Final private IDhClientLevel level;

    @WrapOperation(
        method = "calcExpectedDetailLevel(Lcom/seibel/distanthorizons/core/pos/blockPos/DhBlockPos2D;JIID)B",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/pos/blockPos/DhBlockPos2D;dist(II)D")
    )
    private double mc3$distance3d(DhBlockPos2D playerPos, int x, int z, Operation<Double> original) {
        // The 2D distance is always computed first. distance3d receives it together with the level
        // wrapper and returns the distance that is then used to pick the detail level.
        double horizontal = original.call(playerPos, x, z);
        return DhSlabRegistry.distance3d(horizontal, this.level.getLevelWrapper());
    }
}
