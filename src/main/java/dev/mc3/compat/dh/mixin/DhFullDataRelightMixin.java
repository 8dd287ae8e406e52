/*
 * Hooks the end of the full data source's static two-by-two column merge and hands the merged
 * column list, with the parent source, to DhFullDataRelight whenever its windowed flag is on. The
 * hook reads no level of its own, so that flag is the only gate.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import dev.mc3.compat.dh.DhFullDataRelight;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Relights each downsampled two-by-two column through {@link DhFullDataRelight} while a
 * windowed update is running.
 */
@Pseudo
@Mixin(FullDataSourceV2.class)
public abstract class DhFullDataRelightMixin {
    /**
     * Injected at RETURN, so the column is already merged. The return value is never replaced, so
     * any relighting has to act on the returned list itself.
     */
    @Inject(
        method = "mergeInputTwoByTwoDataColumn(Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;II)Lit/unimi/dsi/fastutil/longs/LongArrayList;",
        at = @At("RETURN")
    )
    private static void mc3$relightDownsampledColumn(FullDataSourceV2 parentDataSource, int inX, int inZ,
            CallbackInfoReturnable<LongArrayList> cir) {
        if (DhFullDataRelight.windowed()) {
            DhFullDataRelight.relightColumn(parentDataSource, cir.getReturnValue());
        }
    }
}
