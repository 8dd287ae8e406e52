package dev.mc3.server;

/** Reads how full the old-generation heap is. */
final class HeapPressure {
    private HeapPressure() {}

    /** The old-generation heap in use, as a fraction 0..1. */
    static double oldGenFraction() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
