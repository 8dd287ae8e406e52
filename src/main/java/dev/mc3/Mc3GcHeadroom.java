package dev.mc3;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

/**
 * Whether this JVM's collector settings leave enough headroom to avoid full-GC stalls while new
 * terrain is generated.
 *
 * <p>The mod cannot set JVM options itself, so it only reads the live G1 flags, logs them, and, when
 * they fall short, logs the flags to add. The decision can be forced with {@code -Dmc3.gc.headroom}.
 */
public final class Mc3GcHeadroom {

    /** Minimum {@code G1ReservePercent} that counts as enough headroom. */
    public static final long MIN_RESERVE_PERCENT = 25;

    /** Maximum {@code InitiatingHeapOccupancyPercent} that counts as enough headroom. */
    public static final long MAX_IHOP_PERCENT = 35;

    /** System property to force the decision: {@code true}, {@code false}, or {@code auto}. */
    public static final String PROPERTY = "mc3.gc.headroom";

    /** Recommended JVM flags, logged verbatim when the collector lacks headroom. */
    public static final String RECOMMENDED_FLAGS =
            "-XX:G1ReservePercent=25 -XX:-G1UseAdaptiveIHOP -XX:InitiatingHeapOccupancyPercent=30";

    /**
     * Null until decided; volatile so the double-checked read outside the lock sees a fully
     * decided value.
     */
    private static volatile Boolean relaxed;

    private Mc3GcHeadroom() {}

    /** Decided once, from the flags the JVM started with, and cached afterwards. */
    public static boolean relaxed() {
        Boolean cached = relaxed;
        if (cached == null) {
            synchronized (Mc3GcHeadroom.class) {
                // Re-read under the lock: another thread may have decided while this one waited,
                // and detection must run only once.
                cached = relaxed;
                if (cached == null) {
                    cached = detect();
                    relaxed = cached;
                }
            }
        }
        return cached;
    }

    /** Whether these parameters give the collector enough headroom: for G1 a reserve of at least
     * {@link #MIN_RESERVE_PERCENT}, adaptive IHOP off, and a marking trigger at or below
     * {@link #MAX_IHOP_PERCENT}. */
    public static boolean headroomFor(boolean g1,
            long g1ReservePercent,
            boolean g1UseAdaptiveIhop,
            long initiatingHeapOccupancyPercent) {
        if (!g1) {
            // Only G1 settings are judged; other collectors count as having headroom.
            return true;
        }
        return g1ReservePercent >= MIN_RESERVE_PERCENT
                && !g1UseAdaptiveIhop
                && initiatingHeapOccupancyPercent <= MAX_IHOP_PERCENT;
    }

    private static boolean detect() {
        // Only "true" or "false" (any case) force the result; any other value, including "auto",
        // falls through to reading the live flags.
        String override = System.getProperty(PROPERTY, "auto").trim();
        if (override.equalsIgnoreCase("true") || override.equalsIgnoreCase("false")) {
            boolean forced = Boolean.parseBoolean(override);
            Mc3.LOGGER.info("MC3-GC-HEADROOM relaxed={} (forced by -D{})", forced, PROPERTY);
            return forced;
        }
        try {
            boolean g1 = ManagementFactory.getGarbageCollectorMXBeans().stream()
                    .anyMatch(gc -> gc.getName().startsWith("G1"));
            HotSpotDiagnosticMXBean diag = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // Each flag value comes back as a string; a missing option or an unparsable value
            // throws and lands in the catch below.
            long reserve = Long.parseLong(diag.getVMOption("G1ReservePercent").getValue());
            boolean adaptiveIhop = Boolean.parseBoolean(diag.getVMOption("G1UseAdaptiveIHOP").getValue());
            long ihop = Long.parseLong(diag.getVMOption("InitiatingHeapOccupancyPercent").getValue());

            boolean headroom = headroomFor(g1, reserve, adaptiveIhop, ihop);
            Mc3.LOGGER.info("MC3-GC-HEADROOM relaxed={} g1={} G1ReservePercent={} G1UseAdaptiveIHOP={}"
                            + " InitiatingHeapOccupancyPercent={}",
                    headroom, g1, reserve, adaptiveIhop, ihop);
            // The recommendation is logged only when the check fails, never when the result is
            // forced.
            if (!headroom) {
                Mc3.LOGGER.info("MC3-GC-HEADROOM to avoid 0.5 s full-GC stalls while flying through"
                                + " new terrain add these JVM arguments: {} (see README.md)",
                        RECOMMENDED_FLAGS);
            }
            return headroom;
        } catch (RuntimeException | LinkageError e) {
            Mc3.LOGGER.info("MC3-GC-HEADROOM relaxed=false (G1 settings unavailable: {})", e.toString());
            return false;
        }
    }
}
