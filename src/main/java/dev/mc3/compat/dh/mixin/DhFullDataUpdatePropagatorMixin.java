/*
 * Wraps each updateFromDataSource call inside the parent-update lambda of the update propagator.
 * It reads the world through the provider's level wrapper, using the accessor mixin. For a
 * windowed world the merge runs inside DhFullDataRelight.runWindowed, and any other world gets the
 * plain call.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;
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
 * Runs the parent updates of {@code runParentUpdates} through
 * {@link DhFullDataRelight#runWindowed} when the provider's world is windowed.
 */
@Pseudo
@Mixin(FullDataUpdatePropagatorV2.class)
public abstract class DhFullDataUpdatePropagatorMixin {
    /**
     * The propagator's provider is shadowed so its level wrapper can be read. The mixin keeps no
     * state of its own.
     */
    @Shadow @Final private FullDataSourceProviderV2 provider;

    /**
     * The target is the lambda inside runParentUpdates that takes a Long and a HashMap, and every
     * updateFromDataSource call in it is wrapped.
     */
    @WrapOperation(
        method = "lambda$runParentUpdates$1(Ljava/lang/Long;Ljava/util/HashMap;)V",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;updateFromDataSource(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;)Z")
    )
    private boolean mc3$windowedParentUpdate(FullDataSourceV2 target, FullDataSourceV2 source,
            Operation<Boolean> original) {
        // The cast works because DhFullDataSourceProviderAccessor is mixed into
        // FullDataSourceProviderV2. The wrapper is read again on every merge, so each call checks
        // the world freshly.
        ILevelWrapper levelWrapper = ((DhFullDataSourceProviderAccessor) this.provider).mc3$levelWrapper();
        if (levelWrapper.getWrappedMcObject() instanceof Level world
            && DistantHorizonsCompat.windowed(world)) {
            // The merge and its arguments stay the same; only the surrounding runWindowed call is
            // added, and its boolean result is returned.
            return DhFullDataRelight.runWindowed(() -> original.call(target, source));
        }
        // Non-windowed worlds, and wrappers whose object is not a Level, get the original call
        // unchanged.
        return original.call(target, source);
    }
}
