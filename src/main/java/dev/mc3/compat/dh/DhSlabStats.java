package dev.mc3.compat.dh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * DH slab-renderer counters and timings for diagnostics.
 *
 * <p>Enabled with {@code -Dmc3.dhSlabDebug=true}; when off the record methods
 * do nothing.
 */
public final class DhSlabStats {

    /** Read once from the {@code mc3.dhSlabDebug} system property. */
    public static final boolean ENABLED = Boolean.getBoolean("mc3.dhSlabDebug");

    /** Per-slab counters. */
    public static final class Counters {
        public final AtomicLong listBuilds = new AtomicLong();
        public final AtomicLong listBuffersTotal = new AtomicLong();
        /**
         * Written by one plain store, so it shows only the most recent size, not a total.
         */
        public volatile int lastListSize;
        public final AtomicLong draws = new AtomicLong();
        public final AtomicLong drawnContainers = new AtomicLong();
    }

    // === nanos accumulators, indexed by slot ===
    public static final AtomicLongArray NANOS = new AtomicLongArray(8);
    /**
     * Eight slots are allocated, and T_LISTS, T_DRAW and T_TICK use the first three.
     */
    public static final AtomicLongArray MAX_NANOS = new AtomicLongArray(8);
    public static final int T_LISTS = 0;
    public static final int T_DRAW = 1;
    public static final int T_TICK = 2;

    /** Accumulate {@code now - start} into {@code slot} and track its maximum. */
    public static void time(int slot, long startNanos) {
        long d = System.nanoTime() - startNanos;
        NANOS.addAndGet(slot, d);
        // The maximum is kept per slot until timesAndReset clears it.
        MAX_NANOS.accumulateAndGet(slot, d, Math::max);
    }

    /** The accumulated timings; resets each reading. */
    public static String timesAndReset() {
        // Each slot is read and zeroed in one step, so time added during the call goes to the next
        // reading. Totals are shown in ms, maxima in microseconds.
        return "listsMs=" + (NANOS.getAndSet(T_LISTS, 0) / 1_000_000)
                + " (max " + (MAX_NANOS.getAndSet(T_LISTS, 0) / 1_000) + "us)"
                + " drawMs=" + (NANOS.getAndSet(T_DRAW, 0) / 1_000_000)
                + " (max " + (MAX_NANOS.getAndSet(T_DRAW, 0) / 1_000) + "us)"
                + " tickMs=" + (NANOS.getAndSet(T_TICK, 0) / 1_000_000)
                + " (max " + (MAX_NANOS.getAndSet(T_TICK, 0) / 1_000) + "us)";
    }

    private static final Map<Integer, Counters> BY_SLAB = new ConcurrentHashMap<>();

    private DhSlabStats() {}

    public static Counters of(int slab) {
        // A counter is created on first use for any slab number, including through render(int)
        // when stats are off.
        return BY_SLAB.computeIfAbsent(slab, k -> new Counters());
    }

    /** DH's build produced columnRenderBuffers of this size for the slab. */
    public static void listBuilt(int slab, int size) {
        if (!ENABLED) {
            return;
        }
        Counters c = of(slab);
        c.listBuilds.incrementAndGet();
        c.listBuffersTotal.addAndGet(size);
        c.lastListSize = size;
    }

    /** The slab's buffers were handed to DH's renderer this render frame. */
    public static void drew(int slab, int bufferContainers) {
        if (!ENABLED) {
            return;
        }
        Counters c = of(slab);
        c.draws.incrementAndGet();
        c.drawnContainers.addAndGet(bufferContainers);
    }

    public static String render(int slab) {
        Counters c = of(slab);
        return "lists=" + c.listBuilds.get()
                + " lastList=" + c.lastListSize
                + " draws=" + c.draws.get()
                + " drawnContainers=" + c.drawnContainers.get();
    }

    static String formatDebugLine(
            int slab, int minY, int maxYExclusive, boolean enabled, boolean loaded,
            long done, int queued, int uploaded) {
        return "[MC3] DH slab " + slab + " Y=" + minY + ".." + maxYExclusive
                + " enabled=" + enabled
                + " loaded=" + loaded
                + " sections done=" + done
                + " queued=" + queued
                + " uploaded=" + uploaded;
    }
}
