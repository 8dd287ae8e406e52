package dev.mc3.server;

import java.util.concurrent.atomic.LongAdder;

/** Counters of which sky light source each delivered cube used. */
public final class DeliverySkyGauges {
    /**
     * LongAdder lets many delivery threads increment without contending on one counter.
     */
    private static final LongAdder KEPT_STORED_NO_HALO = new LongAdder();
    private static final LongAdder ENGINE = new LongAdder();
    private static final LongAdder KEPT_STORED_ABSENT = new LongAdder();
    private static final LongAdder DERIVED = new LongAdder();

    private DeliverySkyGauges() {}

    /** Stored sky kept because the halo column was not full. */
    public static void recordKeptStoredNoHalo() {
        KEPT_STORED_NO_HALO.increment();
    }

    /** The engine's sky light delivered. */
    public static void recordEngine() {
        ENGINE.increment();
    }

    /** Stored sky kept because none could be derived. */
    public static void recordKeptStoredAbsent() {
        KEPT_STORED_ABSENT.increment();
    }

    /** Derived sky light delivered. */
    public static void recordDerived() {
        DERIVED.increment();
    }

    /** The four counts, for the F3 overlay. */
    static String summary() {
        // Each sum is read separately, so the four counts are not one snapshot and may come from
        // slightly different moments.
        return "sky engine " + ENGINE.sum() + ", derived " + DERIVED.sum() + ", stored (no halo) "
                + KEPT_STORED_NO_HALO.sum() + ", stored (none derived) " + KEPT_STORED_ABSENT.sum();
    }
}
