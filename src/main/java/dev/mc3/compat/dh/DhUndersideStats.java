package dev.mc3.compat.dh;

import dev.mc3.Mc3;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts Distant Horizons underside and side-face sky-light reads by class
 * ({@code lifted}, {@code real-dark}, {@code real-lit}) and logs them at every
 * power of ten.
 */
public final class DhUndersideStats {

    private static final AtomicLong LIFTED = new AtomicLong();
    private static final AtomicLong REAL_DARK = new AtomicLong();
    private static final AtomicLong REAL_LIT = new AtomicLong();

    private DhUndersideStats() {}

    /** Record one read; logs at every power of ten per class. */
    public static void record(boolean lifted, int sky) {
        // A non-lifted read with sky light 0 counts as dark; any other sky value counts as lit.
        AtomicLong counter = lifted ? LIFTED : (sky == 0 ? REAL_DARK : REAL_LIT);
        long count = counter.incrementAndGet();
        // A count such as 345 gives "100", so a log line is written only at 1, 10, 100 and so on.
        if (count == Long.parseLong("1" + "0".repeat(Long.toString(count).length() - 1))) {
            Mc3.LOGGER.info("Distant Horizons underside sky reads: {} {} (lifted {}, real dark {}, real lit {})",
                    lifted ? "lifted" : (sky == 0 ? "real-dark" : "real-lit"),
                    count, LIFTED.get(), REAL_DARK.get(), REAL_LIT.get());
        }
    }

    private static final AtomicLong SIDE_DARK = new AtomicLong();

    /** Record one dark side-face sky read; logs at every power of ten. */
    public static void recordSide(boolean lifted) {
        // Only the number of side reads is counted; the lifted flag appears in the log line alone
        // and is never tallied.
        long count = SIDE_DARK.incrementAndGet();
        if (count == Long.parseLong("1" + "0".repeat(Long.toString(count).length() - 1))) {
            Mc3.LOGGER.info("Distant Horizons dark side-face sky reads: {} (last lifted: {})",
                    count, lifted);
        }
    }
}
