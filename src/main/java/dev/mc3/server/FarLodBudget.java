package dev.mc3.server;

/** Budgets of far LOD work: pool size, columns to start and payloads to send per tick. */
final class FarLodBudget {
    private FarLodBudget() {}

    /** Worker pool size, at least 1; a positive configured value wins over the CPU-derived one. */
    static int workers(int configured, int availableProcessors) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Columns to start this tick given the load on workers, sends, tick time and heap. */
    static int startAllowance(int workers, int inFlight, int queuedSends, boolean nearBusy,
                              long averageTickNanos, double oldGenFraction, double rampFraction) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** 0..1, rising with the ticks since a (re)start or teleport. */
    static double rampFraction(long ageTicks) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Payloads allowed to be sent this tick. */
    static int sendAllowance(int sendsPerTick, int remainingBudget, long tickNanos, int queued) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
