package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.function.LongPredicate;
import java.util.function.Supplier;

/** Sky-light fixups for Distant Horizons full-data columns. */
public final class DhFullDataRelight {
    /**
     * Per-thread flag so windowed work on one thread does not affect others.
     */
    private static final ThreadLocal<Boolean> WINDOWED = ThreadLocal.withInitial(() -> false);

    private DhFullDataRelight() {
    }

    /**
     * Runs the action with the windowed flag set on the current thread, restoring the previous
     * value afterwards.
     */
    public static <T> T runWindowed(Supplier<T> action) {
        // The previous value is saved and restored so nested runWindowed calls keep the outer
        // flag.
        boolean previous = WINDOWED.get();
        WINDOWED.set(true);
        try {
            return action.get();
        } finally {
            WINDOWED.set(previous);
        }
    }

    public static boolean windowed() {
        return WINDOWED.get();
    }

    public static void relightColumn(FullDataSourceV2 source, LongArrayList points) {
        // The mapping translates each point's id into a block state to test for air.
        relightColumn(points, point -> source.mapping.getBlockStateWrapper(
                FullDataPointUtil.getId(point)).isAir());
    }

    /** A non-air point directly after an air point takes that air point's sky light. */
    static void relightColumn(LongArrayList points, LongPredicate isAir) {
        // -1 means the previous point was not air, so the next solid point keeps its own sky
        // light.
        int aboveAirSky = -1;
        for (int i = 0; i < points.size(); i++) {
            long point = points.getLong(i);
            if (isAir.test(point)) {
                aboveAirSky = FullDataPointUtil.getSkyLight(point);
                continue;
            }
            // Only the first solid point after an air point is changed; later solid points reset
            // the marker and keep theirs.
            if (aboveAirSky >= 0) {
                points.set(i, FullDataPointUtil.setSkyLight(point, aboveAirSky));
            }
            aboveAirSky = -1;
        }
    }
}
