/*
 * Wraps the updateFromDataSource call in the updater's updateDataSource. It finds the world
 * through the provider's level wrapper, read via the accessor mixin. When that world is windowed,
 * the merge runs inside DhFullDataRelight.runWindowed; otherwise it runs as before.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdaterV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.mc3.compat.dh.DhFullDataRelight;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the merge in {@code updateDataSource} through {@link DhFullDataRelight#runWindowed}
 * when the provider's world is windowed.
 */
@Pseudo
@Mixin(FullDataUpdaterV2.class)
public abstract class DhFullDataUpdaterMixin {
    /**
     * The updater's provider is shadowed only to reach its level wrapper through
     * DhFullDataSourceProviderAccessor.
     */
    @Shadow @Final private FullDataSourceProviderV2 provider;

    /**
     * Only the single-argument updateDataSource overload is targeted. Each updateFromDataSource
     * call in it is wrapped.
     */
    @WrapOperation(
        method = "updateDataSource(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)V",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;updateFromDataSource(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)Z")
    )
    private boolean mc3$windowedUpdate(FullDataSourceV2 target, FullDataSourceV2 source,
            Operation<Boolean> original) {
        // The accessor cast relies on the accessor mixin being applied to
        // FullDataSourceProviderV2. The level is looked up per call, not cached.
        ILevelWrapper levelWrapper = ((DhFullDataSourceProviderAccessor) this.provider).mc3$levelWrapper();
        if (levelWrapper.getWrappedMcObject() instanceof Level world
            && DistantHorizonsCompat.windowed(world)) {
            // Target, source and the boolean result pass through unchanged; only the runWindowed
            // wrapping differs.
            return DhFullDataRelight.runWindowed(() -> original.call(target, source));
        }
        // The fallback for worlds that are not windowed, or whose wrapped object is not a Level.
        return original.call(target, source);
    }
}
