package dev.mc3.server;

/**
 * Budgets of far LOD work: pool size, columns to start and payloads to send per tick.
 *
 * <p>Far LOD work is the first to yield: nothing starts or sends while the average tick is over
 * 40 ms (the feed's "paused" state), and no column starts while the near field is busy, the old
 * generation is nearly full or the send queue is long.
 */
final class FarLodBudget {
    /** Average tick time above which far LOD work pauses (the feed shows "paused" past it). */
    static final long PAUSE_TICK_NANOS = 40_000_000L;
    /** Old-generation fill at or above which no column starts. */
    static final double MAX_OLD_GEN_FRACTION = 0.85D;
    /** Queued payloads at or above which no column starts, so generation waits for the sends. */
    static final int MAX_QUEUED_SENDS = 2048;
    /** Columns kept in flight per worker at the full ramp, so each worker has the next one queued. */
    static final int COLUMNS_PER_WORKER = 2;
    /** Ticks for the ramp to reach the full allowance after a (re)start or teleport. */
    static final long RAMP_TICKS = 200L;

    private FarLodBudget() {}

    /** Worker pool size, at least 1; a positive configured value wins over the CPU-derived one. */
    static int workers(int configured, int availableProcessors) {
        if (configured > 0) {
            // A configured value is taken as given, with no upper bound.
            return configured;
        }
        // A quarter of the processors, at most 4, leaves the near generation its cores.
        return Math.clamp(availableProcessors / 4, 1, 4);
    }

    /** Columns to start this tick given the load on workers, sends, tick time and heap. */
    static int startAllowance(int workers, int inFlight, int queuedSends, boolean nearBusy,
                              long averageTickNanos, double oldGenFraction, double rampFraction) {
        // Tick time pauses only when strictly over 40 ms; heap fill and queue length stop starts
        // when at or above their limits.
        if (nearBusy || averageTickNanos > PAUSE_TICK_NANOS || oldGenFraction >= MAX_OLD_GEN_FRACTION
                || queuedSends >= MAX_QUEUED_SENDS) {
            return 0;
        }
        // For example, 3 workers give capacity 6; ramp 0.5 gives target 3; with 2 in flight, 1
        // column starts.
        int capacity = Math.max(1, workers) * COLUMNS_PER_WORKER;
        // At least one column stays allowed, so the start of the ramp still makes progress.
        int target = Math.max(1, (int) Math.ceil(Math.clamp(rampFraction, 0.0D, 1.0D) * capacity));
        // More in flight than the target, as after a ramp restart, gives 0 rather than a negative
        // number.
        return Math.max(0, target - inFlight);
    }

    /** 0..1, rising with the ticks since a (re)start or teleport. */
    static double rampFraction(long ageTicks) {
        // For example, 50 ticks give 0.25, and 200 or more give 1. A negative age clamps to 0.
        return Math.clamp((double) ageTicks / RAMP_TICKS, 0.0D, 1.0D);
    }

    /** Payloads allowed this tick: the configured rate within the near sender's leftover budget. */
    static int sendAllowance(int sendsPerTick, int remainingBudget, long tickNanos, int queued) {
        if (tickNanos > PAUSE_TICK_NANOS) {
            return 0;
        }
        // For example, rate 32, leftover budget 10 and 40 queued allow 10.
        return Math.max(0, Math.min(Math.min(sendsPerTick, remainingBudget), queued));
    }
}
