package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.RenderDataPointUtil;

import dev.mc3.Mc3;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Diagnostic probe run around DH's full-to-render data transform, to tell whether tall pillars
 * stretched toward the window floor come from the full data or from the transform.
 *
 * <p>A pillar is a visible point at least {@value #PILLAR_HEIGHT} blocks tall that reaches the window
 * floor (Y 0). Silent unless {@code -Dmc3.dhSlabDebug=true}: then the sections whose full data holds
 * pillars, and the render columns whose pillars only the transform made, are counted and logged at
 * every power of ten.
 */
public final class DhPillarProbe {

	/**
	 * Height in blocks a visible point reaching Y 0 must span to count as a pillar.
	 */
	static final int PILLAR_HEIGHT = 256;

	private static final AtomicLong FULL_SECTIONS = new AtomicLong();
	private static final AtomicLong MADE_COLUMNS = new AtomicLong();

	private DhPillarProbe() {
	}

	/** Probes a full data source before it is transformed. */
	public static void checkFull(FullDataSourceV2 full) {
		// Returns before any scan when debugging is off, so the probe costs almost nothing then.
		if (!DhSlabStats.ENABLED || full == null) {
			return;
		}
		for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
			for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
				if (fullPillar(full, full.get(x, z))) {
					log(FULL_SECTIONS.incrementAndGet(), "sections with pillars in their full data");
					// One pillar is enough to count the section, and each section is counted at
					// most once per call.
					return;
				}
			}
		}
	}

	/** Probes the render source built from {@code full}; {@code render} may be null. */
	public static void checkRender(@Nullable ColumnRenderSource render, FullDataSourceV2 full) {
		if (!DhSlabStats.ENABLED || render == null || full == null) {
			return;
		}
		// Only positions present in both sources are compared, at the same x and z.
		int width = Math.min(render.getWidthInDataColumns(), FullDataSourceV2.WIDTH);
		for (int x = 0; x < width; x++) {
			for (int z = 0; z < width; z++) {
				// Counted only when the full data at the same position has no pillar, so these are
				// the pillars the transform made.
				if (renderPillar(render.getVerticalDataPointView(x, z)) && !fullPillar(full, full.get(x, z))) {
					log(MADE_COLUMNS.incrementAndGet(), "render columns with pillars the transform made");
				}
			}
		}
	}

	private static boolean fullPillar(FullDataSourceV2 full, @Nullable LongArrayList column) {
		for (int i = 0; column != null && i < column.size(); i++) {
			long point = column.getLong(i);
			// Air points are skipped, since only visible blocks count as pillars.
			if (FullDataPointUtil.getBottomY(point) == 0 && FullDataPointUtil.getHeight(point) >= PILLAR_HEIGHT
					&& !full.mapping.getBlockStateWrapper(FullDataPointUtil.getId(point)).isAir()) {
				return true;
			}
		}
		return false;
	}

	private static boolean renderPillar(ColumnRenderView column) {
		for (int i = 0; i < column.size; i++) {
			long point = column.get(i);
			// Points that do not exist or have alpha 0 are invisible and are skipped.
			if (RenderDataPointUtil.doesDataPointExist(point) && RenderDataPointUtil.getAlpha(point) != 0
					&& RenderDataPointUtil.getYMin(point) == 0
					&& RenderDataPointUtil.getYMax(point) - RenderDataPointUtil.getYMin(point) >= PILLAR_HEIGHT) {
				return true;
			}
		}
		return false;
	}

	private static void log(long count, String what) {
		// Logged at 1, 10, 100 and so on.
		if (count == Long.parseLong("1" + "0".repeat(Long.toString(count).length() - 1))) {
			Mc3.LOGGER.info("DHSLAB pillars: {} {}", count, what);
		}
	}
}
