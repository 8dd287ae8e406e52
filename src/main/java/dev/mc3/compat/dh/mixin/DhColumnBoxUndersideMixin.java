package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.util.RenderDataPointUtil;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.compat.dh.DhSideSky;
import dev.mc3.compat.dh.DhUndersideStats;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In windowed worlds, treats the underside and the side faces of floating terrain as open to
 * the sky so they are rendered at full sky light.
 */
@Pseudo
@Mixin(ColumnBox.class)
public abstract class DhColumnBoxUndersideMixin {
    /** grows to the largest column seen, so the buffers are not reallocated per face. */
    private static final class SideScratch {
        int[] mins = new int[8];
        int[] maxs = new int[8];
    }

    // one scratch per thread
    private static final ThreadLocal<SideScratch> SIDE_SCRATCH = ThreadLocal.withInitial(SideScratch::new);

    /**
     * Makes the underside check see the point below as present in windowed worlds, even when it
     * does not exist. The underside quad is then still built, and mc3$openSky decides how it is
     * lit.
     */
    @WrapOperation(
        method = "addBoxQuadsToBuilder",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/RenderDataPointUtil;doesDataPointExist(J)Z", ordinal = 0)
    )
    private static boolean mc3$readEmptyBelow(long below, Operation<Boolean> original,
                                              @Local(argsOnly = true) IClientLevelWrapper level) {
        return original.call(below)
            || level.getWrappedMcObject() instanceof Level world && DistantHorizonsCompat.windowed(world);
    }

    /**
     * Opens the underside to full sky light when the point below is missing, has zero height,
     * is a dark column at least 256 tall, or lies at least 256 below this box.
     */
    @WrapOperation(
        method = "addBoxQuadsToBuilder",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/RenderDataPointUtil;getLightSky(J)B", ordinal = 0)
    )
    private static byte mc3$openSky(long below, Operation<Byte> original,
                                    @Local(argsOnly = true) IClientLevelWrapper level,
                                    @Local(index = 6, argsOnly = true) short minY) {
        // The original light is always read first, so stats and non-windowed levels both get the
        // unchanged value.
        byte sky = original.call(below);
        if (level.getWrappedMcObject() instanceof Level world
            && DistantHorizonsCompat.windowed(world)) {
            // A zero long counts as open as well as a zero-height point. Example: minY 300 over a
            // column topping at 40 gives 260, so the face is lit at 15.
            boolean open = below == 0L
                || RenderDataPointUtil.hasZeroHeight(below)
                // a dark column below that spans at least 256
                || sky == 0 && RenderDataPointUtil.getYMax(below) - RenderDataPointUtil.getYMin(below) >= 256
                // the top of the column below is at least 256 under this box
                || minY - RenderDataPointUtil.getYMax(below) >= 256;
            // Stats are recorded only in windowed worlds, for both open and closed results.
            DhUndersideStats.record(open, sky);
            return open ? (byte) 15 : sky;
        }
        return sky;
    }

    /**
     * Opens an unlit side face to full sky light when {@link DhSideSky#floating} judges the
     * point to float relative to the other points of the same column.
     */
    @WrapOperation(
        method = "makeAdjVerticalQuad",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/RenderDataPointUtil;getLightSky(J)B")
    )
    private static byte mc3$openSideSky(long point, Operation<Byte> original,
                                        @Local(argsOnly = true) IClientLevelWrapper level,
                                        @Local(argsOnly = true) ColumnRenderView column) {
        // Only unlit faces of real, non-zero-height points in windowed worlds are examined. All
        // others keep their original light.
        byte sky = original.call(point);
        if (sky != 0 || !(level.getWrappedMcObject() instanceof Level world)
            || !DistantHorizonsCompat.windowed(world)
            || !RenderDataPointUtil.doesDataPointExist(point) || RenderDataPointUtil.hasZeroHeight(point)) return sky;
        SideScratch scratch = SIDE_SCRATCH.get();
        // The scratch arrays only grow, and each thread keeps its own, so the loop needs no
        // per-face allocation or locking.
        if (scratch.mins.length < column.size) {
            scratch.mins = new int[column.size];
            scratch.maxs = new int[column.size];
        }

        // count is the number of valid entries. Entries past count are stale values from earlier
        // columns and must not be read.
        int count = 0;

        // We take all other points that exist and are not zero height
        for (int i = 0; i < column.size; i++) {
            long other = column.get(i);
            // Points equal in value to this one are skipped, so a duplicate of the same long is
            // excluded too.
            if (other == point || !RenderDataPointUtil.doesDataPointExist(other)) continue;
            if (RenderDataPointUtil.hasZeroHeight(other)) continue;

            scratch.mins[count] = RenderDataPointUtil.getYMin(other);
            scratch.maxs[count++] = RenderDataPointUtil.getYMax(other);
        }

        // When count is zero, DhSideSky.floating sees no other points.
        boolean open = DhSideSky.floating(
            RenderDataPointUtil.getYMin(point), scratch.mins, scratch.maxs, count);
        DhUndersideStats.recordSide(open);
        return open ? (byte) 15 : sky;
    }
}
