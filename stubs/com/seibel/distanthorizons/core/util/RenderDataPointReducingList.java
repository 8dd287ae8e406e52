// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.RenderDataPointReducingList (only the members MC³ calls).
package com.seibel.distanthorizons.core.util;

/**
 * The segments (render data points) of one column, linked by height and walked by size
 * (height, then index). Node ids are indexes into the given points; {@code 0xFFFF} means none.
 * A segment with alpha 0 is air; every other segment is visible.
 */
public class RenderDataPointReducingList {
    private static final int NULL = 0xFFFF;

    private final long[] points;
    private final boolean[] removed;
    private final int[] lower;
    private final int[] higher;

    /** The points must be ordered top first, as in a render column. */
    public RenderDataPointReducingList(long[] points) {
        int count = points.length;
        this.points = points.clone();
        this.removed = new boolean[count];
        this.lower = new int[count];
        this.higher = new int[count];
        for (int i = 0; i < count; i++) {
            this.higher[i] = i == 0 ? NULL : i - 1;
            this.lower[i] = i == count - 1 ? NULL : i + 1;
        }
    }

    private int size(int index) {
        return RenderDataPointUtil.getYMax(this.points[index]) - RenderDataPointUtil.getYMin(this.points[index]);
    }

    private boolean before(int a, int b) {
        int sizeA = size(a);
        int sizeB = size(b);
        return sizeA < sizeB || sizeA == sizeB && a < b;
    }

    public int getSmallest() {
        int best = NULL;
        for (int i = 0; i < this.points.length; i++) {
            if (!this.removed[i] && (best == NULL || before(i, best))) {
                best = i;
            }
        }
        return best;
    }

    public int getBigger(int index) {
        int best = NULL;
        for (int i = 0; i < this.points.length; i++) {
            if (!this.removed[i] && before(index, i) && (best == NULL || before(i, best))) {
                best = i;
            }
        }
        return best;
    }

    public int getLower(int index) {
        return this.lower[index];
    }

    public int getHigher(int index) {
        return this.higher[index];
    }

    public int getSizeWithoutAir() {
        int count = 0;
        for (int i = 0; i < this.points.length; i++) {
            if (!this.removed[i] && isIndexVisible(i)) {
                count++;
            }
        }
        return count;
    }

    public boolean isIndexVisible(int index) {
        return getAlpha(index) != 0;
    }

    public int getAlpha(int index) {
        return RenderDataPointUtil.getAlpha(this.points[index]);
    }

    public int getMinY(int index) {
        return RenderDataPointUtil.getYMin(this.points[index]);
    }

    public void setMinY(int index, int minY) {
        this.points[index] = RenderDataPointUtil.setYMin(this.points[index], minY);
    }

    /** Sizes are read live by getSmallest/getBigger, so there is no order to repair. */
    public void resortSize(int index) {
    }

    public void remove(int index) {
        if (this.removed[index]) {
            return;
        }
        this.removed[index] = true;
        int below = this.lower[index];
        int above = this.higher[index];
        if (below != NULL) {
            this.higher[below] = above;
        }
        if (above != NULL) {
            this.lower[above] = below;
        }
    }
}
