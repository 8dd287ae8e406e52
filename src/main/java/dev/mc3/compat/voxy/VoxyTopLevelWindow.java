/*
 * Keeps a window of 32 rows of top-level Voxy nodes live over each registered x, z cell and
 * reports which node keys to add or remove through two callbacks. A row spans 512 blocks of camera
 * Y. addCell and removeCell apply a cell's rows at once; update moves the window when the camera's
 * desired start differs by two rows or more, then reconciles a snapshot of live cells across later
 * calls within an operation budget. Callbacks are checked against the applied set, so each key is
 * added at most once until it is removed.
 */
package dev.mc3.compat.voxy;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.LongConsumer;

public final class VoxyTopLevelWindow {

    private static final int ROW_SHIFT = 9;
    private static final int HYSTERESIS_ROWS = 2;
    private static final int SCAN_LIMIT = 50000;

    public static volatile double cameraY;

    private final int levelMinRow;
    private final int levelMaxRow;
    private final LongConsumer addNode;
    private final LongConsumer removeNode;

    /**
     * Window start at which each live cell's rows were applied; reconcile compares it with the
     * current start.
     */
    private final Long2IntOpenHashMap live = new Long2IntOpenHashMap();
    /**
     * Keys added through addNode and not yet removed; apply consults it so callbacks fire only on
     * real changes.
     */
    private final LongOpenHashSet applied = new LongOpenHashSet();
    private boolean started;
    private int windowMin;
    /**
     * Live cells still to reconcile after a window move, or null when nothing is pending; cursor
     * indexes into it.
     */
    private long[] snapshot;
    private int cursor;

    public VoxyTopLevelWindow(final int levelMinRow, final int levelMaxRow,
            final LongConsumer addNode, final LongConsumer removeNode) {
        this.levelMinRow = levelMinRow;
        this.levelMaxRow = levelMaxRow;
        this.addNode = addNode;
        this.removeNode = removeNode;
    }

    public static int windowMin(final int cameraBlockY, final int levelMinRow, final int levelMaxRow) {
        // A level 32 rows tall or less fits whole, so the window sits at its bottom and never
        // moves.
        if (levelMaxRow - levelMinRow + 1 <= VoxySectionYBounds.WINDOW_ROWS) {
            return levelMinRow;
        }
        // Camera Y 2000 is row 3 (2000 >> 9) and the wanted start is 3 - 16 = -13; with level rows
        // -64..63 the clamp range is -64..32, so the window covers rows -13 to 18.
        final int cameraRow = cameraBlockY >> ROW_SHIFT;
        final int wanted = cameraRow - VoxySectionYBounds.WINDOW_ROWS / 2;
        return Math.max(levelMinRow,
                Math.min(levelMaxRow - VoxySectionYBounds.WINDOW_ROWS + 1, wanted));
    }

    public int windowMin() {
        return this.windowMin;
    }

    public boolean inWindow(final int row) {
        return this.inWindow(row, this.windowMin);
    }

    public boolean isApplied(final long nodeKey) {
        return this.applied.contains(nodeKey);
    }

    public int appliedCount() {
        return this.applied.size();
    }

    public boolean hasPendingWork() {
        return this.snapshot != null;
    }

    /**
     * The cell is recorded at the current start and each window row inside the level bounds is
     * added; rows already applied cause no callback.
     */
    public void addCell(final int x, final int z, final int cameraBlockY) {
        this.start(cameraBlockY);
        this.live.put(cell(x, z), this.windowMin);
        for (int row = this.windowMin; row < this.windowMin + VoxySectionYBounds.WINDOW_ROWS; row++) {
            this.apply(x, z, row, this.inWindow(row));
        }
    }

    public void removeCell(final int x, final int z) {
        final long cell = cell(x, z);
        // Unknown cells are ignored; the rows removed follow the start stored for the cell, which
        // can differ from the current start while a reconcile pass is pending.
        if (!this.live.containsKey(cell)) {
            return;
        }
        final int from = this.live.remove(cell);
        for (int row = from; row < from + VoxySectionYBounds.WINDOW_ROWS; row++) {
            this.apply(x, z, row, false);
        }
    }

    public boolean update(final int cameraBlockY, final int budget) {
        this.start(cameraBlockY);
        final int desired = windowMin(cameraBlockY, this.levelMinRow, this.levelMaxRow);
        // A one-row shift is ignored, so a camera near a row boundary does not flip the window
        // back and forth; each accepted move restarts the pass from a fresh snapshot of all live
        // cells.
        if (Math.abs(desired - this.windowMin) >= HYSTERESIS_ROWS) {
            this.windowMin = desired;
            this.snapshot = this.live.keySet().toLongArray();
            this.cursor = 0;
        }
        if (this.snapshot == null) {
            return false;
        }
        int ops = 0;
        int scanned = 0;
        // Stops at the snapshot's end, once callbacks reach the budget, or after 50,000 scanned
        // cells; one cell's reconcile counts in full, so ops can pass the budget. Cells removed
        // since the snapshot are skipped.
        while (this.cursor < this.snapshot.length && ops < budget && scanned++ < SCAN_LIMIT) {
            final long cell = this.snapshot[this.cursor++];
            if (this.live.containsKey(cell)) {
                ops += this.reconcile(cell);
            }
        }
        if (this.cursor >= this.snapshot.length) {
            this.snapshot = null;
        }
        // True means cells remain and update must be called again to finish the move.
        return this.snapshot != null;
    }

    private int reconcile(final long cell) {
        final int from = this.live.get(cell);
        final int to = this.windowMin;
        if (from == to) {
            return 0;
        }
        // Undoes cell(): the low 32 bits give x and the high 32 bits give z.
        final int x = (int) cell;
        final int z = (int) (cell >>> 32);
        int ops = 0;
        // Rows leaving the window are removed before rows entering it are added: moving from -13
        // to -10 removes rows -13 to -11 and adds 19 to 21, 6 operations when all lie within the
        // level.
        for (int row = from; row < from + VoxySectionYBounds.WINDOW_ROWS; row++) {
            if (this.inWindow(row, from) && !this.inWindow(row, to)) {
                this.apply(x, z, row, false);
                ops++;
            }
        }
        for (int row = to; row < to + VoxySectionYBounds.WINDOW_ROWS; row++) {
            if (this.inWindow(row, to) && !this.inWindow(row, from)) {
                this.apply(x, z, row, true);
                ops++;
            }
        }
        this.live.put(cell, to);
        return ops;
    }

    private boolean inWindow(final int row, final int windowStart) {
        return row >= windowStart
                && row < windowStart + VoxySectionYBounds.WINDOW_ROWS
                && row >= this.levelMinRow
                && row <= this.levelMaxRow;
    }

    /**
     * Only the first call sets the start from the camera; after that only update moves it.
     */
    private void start(final int cameraBlockY) {
        if (!this.started) {
            this.started = true;
            this.windowMin = windowMin(cameraBlockY, this.levelMinRow, this.levelMaxRow);
        }
    }

    private void apply(final int x, final int z, final int row, final boolean want) {
        // The window row fills the key's Y field.
        final long key = VoxyKeyPacking.pack(4, x, row, z);
        if (want) {
            if (this.applied.add(key)) {
                this.addNode.accept(key);
            }
        } else if (this.applied.remove(key)) {
            this.removeNode.accept(key);
        }
    }

    private static long cell(final int x, final int z) {
        // x is widened unsigned so a negative x does not spill sign bits into z's half: x = -1, z
        // = 2 gives 0x2_FFFFFFFF.
        return Integer.toUnsignedLong(x) | ((long) z << 32);
    }
}
