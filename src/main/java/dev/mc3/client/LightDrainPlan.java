package dev.mc3.client;

import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

/**
 * Splits pending light updates so the columns nearest the player are processed now and the rest
 * later. A column's updates always stay together.
 */
final class LightDrainPlan {
    private LightDrainPlan() {}

    /** Updates to apply now, updates to defer, and how many columns were released. */
    record Split<T>(List<T> now, List<T> later, int releasedColumns) {}

    /** Releases at most {@code maxColumns} columns. */
    static <T> Split<T> split(
        List<T> updates,
        ToLongFunction<T> column,
        ToDoubleFunction<T> distanceSquared,
        int maxColumns
    ) {
        // A fixed limit that ignores the number of distinct columns.
        return split(updates, column, distanceSquared, backlog -> maxColumns);
    }

    /**
     * Releases the nearest columns, a column's distance being that of its nearest update; the limit is
     * computed from the number of distinct columns and is at least one.
     */
    static <T> Split<T> split(
        List<T> updates,
        ToLongFunction<T> column,
        ToDoubleFunction<T> distanceSquared,
        IntUnaryOperator maxColumnsForBacklog
    ) {
        int count = updates.size();
        long[] columns = new long[count];
        double[] distances = new double[count];
        it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap slotOf = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        // -1 marks a column not seen yet; valid slots start at 0.
        slotOf.defaultReturnValue(-1);
        int distinct = 0;
        for (int i = 0; i < count; i++) {
            T update = updates.get(i);
            long col = column.applyAsLong(update);
            double distance = distanceSquared.applyAsDouble(update);
            int slot = slotOf.get(col);
            if (slot < 0) {
                // Slots are assigned in first-seen order, so a column's updates keep their
                // original relative order.
                slot = distinct++;
                slotOf.put(col, slot);
                columns[slot] = col;
                distances[slot] = distance;
            } else if (distance < distances[slot]) {
                distances[slot] = distance;
            }
        }
        // The limit is at least 1, so some column is always released when any are pending.
        int maxColumns = Math.max(1, maxColumnsForBacklog.applyAsInt(distinct));
        if (distinct <= maxColumns) {
            // Everything fits: the input list itself is returned as "now" and nothing is deferred;
            // with no updates this returns zero released columns.
            return new Split<>(updates, List.of(), distinct);
        }
        it.unimi.dsi.fastutil.longs.LongOpenHashSet chosen = new it.unimi.dsi.fastutil.longs.LongOpenHashSet(maxColumns * 2);
        boolean[] taken = new boolean[distinct];
        // Selection scans all slots per pick, O(maxColumns * distinct); ties go to the column seen
        // first.
        for (int pick = 0; pick < maxColumns; pick++) {
            int best = -1;
            for (int slot = 0; slot < distinct; slot++) {
                if (!taken[slot] && (best < 0 || distances[slot] < distances[best])) {
                    best = slot;
                }
            }
            taken[best] = true;
            chosen.add(columns[best]);
        }
        List<T> now = new java.util.ArrayList<>();
        List<T> later = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            T update = updates.get(i);
            (chosen.contains(column.applyAsLong(update)) ? now : later).add(update);
        }
        return new Split<>(now, later, maxColumns);
    }
}
