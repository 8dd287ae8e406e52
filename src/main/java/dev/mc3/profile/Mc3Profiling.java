package dev.mc3.profile;

import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.Nullable;

/**
 * Cheap always-on timers for the worldgen stages: each {@link Metric} adds up its calls, items and nanoseconds.
 */
public final class Mc3Profiling {
    private Mc3Profiling() {
    }

    /** The stages that are timed. */
    public enum Metric {
        WORLDGEN_FULL_CUBE,
        WORLDGEN_SKY_BAND,
        WORLDGEN_SKY_WALK,
        WORLDGEN_SKY_DERIVE,
        WORLDGEN_BLOCK_SOLVE,
        WORLDGEN_PAYLOAD_BUILD,
        WORLDGEN_DECORATION_COMPUTE,
        WORLDGEN_DECORATION_PASS;

        /**
         * LongAdder keeps concurrent adds from many worldgen threads cheap; a total is only summed
         * when it is read.
         */
        final LongAdder calls = new LongAdder();
        final LongAdder items = new LongAdder();
        final LongAdder nanos = new LongAdder();
    }

    /** The start of a timed stage, for {@link #record}. */
    public static long begin() {
        return System.nanoTime();
    }

    /** Adds one call of {@code metric} that handled {@code count} items since {@code startedAt}. */
    public static void record(Metric metric, long startedAt, int count, @Nullable Object detail) {
        // The three adders are updated separately, so a reader can briefly see a call counted
        // before its nanoseconds are added.
        metric.calls.increment();
        metric.items.add(count);
        metric.nanos.add(System.nanoTime() - startedAt);
    }
}
