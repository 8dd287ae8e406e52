// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView (only the members MC³ calls).
package com.seibel.distanthorizons.core.dataObjects.render.columnViews;

/** A view of one column's render data points. */
public class ColumnRenderView {
    public final int size;
    private final long[] data;

    public ColumnRenderView(long[] data) {
        this.data = data;
        this.size = data.length;
    }

    public long get(int index) {
        return this.data[index];
    }
}
