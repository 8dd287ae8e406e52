// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.render;

import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;

/** Render data of one LOD section: per column its render data points (see RenderDataPointUtil), top first. */
public class ColumnRenderSource {
    private final int width;
    private final long[][] columns;

    /** {@code columns} holds {@code width * width} columns, indexed {@code x * width + z}. */
    public ColumnRenderSource(int width, long[][] columns) {
        this.width = width;
        this.columns = columns;
    }

    public int getWidthInDataColumns() {
        return this.width;
    }

    public ColumnRenderView getVerticalDataPointView(int relX, int relZ) {
        return new ColumnRenderView(this.columns[relX * this.width + relZ]);
    }
}
