/*
 * Hooks the full-to-render transform at three points. At its head it hands the full source to
 * DhPillarProbe and records in DhRenderReduce whether the client level is windowed. At its return
 * it gives the built render source, with its full source, to the probe. Inside setRenderColumnView
 * it skips the first setYMin call while that flag is on. The flag set at the head is the one that
 * DhRenderReduceMixin and the setYMin wrap read through DhRenderReduce.windowed().
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhPillarProbe;
import dev.mc3.compat.dh.DhRenderReduce;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks whether the level being transformed is windowed, so the reducer and the column view
 * can act on it, and passes the full and render sources to {@link DhPillarProbe}.
 */
@Pseudo
@Mixin(FullDataToRenderDataTransformer.class)
public abstract class DhRenderTransformMixin {
    @Inject(
        method = "transformFullDataToRenderSource",
        at = @At("HEAD")
    )
    private static void mc3$markWindowed(FullDataSourceV2 fullDataSource, IClientLevelWrapper level,
            CallbackInfoReturnable<ColumnRenderSource> cir) {
        // The probe sees the full source before any render data is built from it.
        DhPillarProbe.checkFull(fullDataSource);
        // A null level, or a wrapped object that is not a Level, counts as not windowed. The flag
        // is rewritten at the start of every transform.
        DhRenderReduce.setWindowed(level != null
            && level.getWrappedMcObject() instanceof Level world
            && DistantHorizonsCompat.windowed(world));
    }

    @Inject(
        method = "transformFullDataToRenderSource",
        at = @At("RETURN")
    )
    private static void mc3$probeRender(FullDataSourceV2 fullDataSource, IClientLevelWrapper levelWrapper,
            CallbackInfoReturnable<ColumnRenderSource> cir) {
        // Runs on each normal return, pairing the freshly built render source with the full source
        // it came from.
        DhPillarProbe.checkRender(cir.getReturnValue(), fullDataSource);
    }

    /**
     * Only the first setYMin call in setRenderColumnView is wrapped, and later calls run
     * unchanged.
     */
    @WrapOperation(
        method = "setRenderColumnView",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/RenderDataPointUtil;setYMin(JI)J", ordinal = 0)
    )
    private static long mc3$noCaveCullingExtension(long dataPoint, int yMin, Operation<Long> original) {
        // When windowed, the data point keeps its own yMin, so it is not lowered to the given
        // value. Otherwise setYMin runs as usual.
        return DhRenderReduce.windowed() ? dataPoint : original.call(dataPoint, yMin);
    }
}
