package dev.mc3.server;

/** Counters of which sky light source each delivered cube used. */
public final class DeliverySkyGauges {
    private DeliverySkyGauges() {}

    /** Stored sky kept because the halo column was not full. */
    public static void recordKeptStoredNoHalo() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The engine's sky light delivered. */
    public static void recordEngine() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Stored sky kept because none could be derived. */
    public static void recordKeptStoredAbsent() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Derived sky light delivered. */
    public static void recordDerived() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
