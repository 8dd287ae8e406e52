package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;

/**
 * Diagnostic probe run around DH's full-to-render data transform, to tell whether tall pillars
 * stretched toward the window floor come from the full data or from the transform.
 */
public final class DhPillarProbe {

	private DhPillarProbe() {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Probes a full data source before it is transformed. */
	public static void checkFull(FullDataSourceV2 full) {
		throw new UnsupportedOperationException("MC3-TODO");
	}

	/** Probes the render source built from {@code full}; {@code render} may be null. */
	public static void checkRender(ColumnRenderSource render, FullDataSourceV2 full) {
		throw new UnsupportedOperationException("MC3-TODO");
	}
}
