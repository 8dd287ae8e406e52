package dev.mc3.profile;

import dev.mc3.Mc3;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * Timestamps the stages of a teleport's terrain catch-up so the log shows where the
 * time goes: tp -> demand -> gen_start -> prepared -> sent -> applied -> meshed at the
 * destination, plus queue, generation, batch and wait durations. One active episode
 * at a time.
 *
 * Off by default, gated by -Dmc3.tpTrace=true. All state is static and lock-guarded so
 * call sites elsewhere in the terrain pipeline are one-line hooks.
 */
public final class TeleportCatchupTrace {

    /** Cubes from the destination that count as "near" (5x5x5 neighbourhood). */
    public static final int NEAR_RADIUS = 2;

    private static final boolean ENABLED = Boolean.getBoolean("mc3.tpTrace");

    static final int TP = 0;
    static final int DEMAND = 1;
    static final int GEN_START = 2;
    static final int PREPARED = 3;
    static final int SENT = 4;
    static final int APPLIED = 5;
    static final int MESHED = 6;
    private static final String[] NAMES =
            {"tp", "demand", "gen_start", "prepared", "sent", "applied", "meshed"};

    private static final Object LOCK = new Object();
    private static LongSupplier clock = System::nanoTime;
    private static int episode;
    private static dev.mc3.api.cube.CubePos destination;
    private static final long[] STAMPS = new long[NAMES.length];
    private static final boolean[] SEEN = new boolean[NAMES.length];
    private static boolean summarised = true;

    // Fill-progress tracking for the shell around the destination: how many of the shell
    // cubes have meshed, and when. CONTENT_RADIUS is the horizontal distance (in cubes)
    // within which the first non-empty mesh counts as first content.
    private static final int CONTENT_RADIUS = 12;
    private static final int[] SHELL_STEPS = {10, 25, 50, 75, 90, 100};
    private static final java.util.Set<dev.mc3.api.cube.CubePos> SHELL =
            new java.util.HashSet<>();
    private static final java.util.Set<dev.mc3.api.cube.CubePos> SHELL_MESHED =
            new java.util.HashSet<>();
    // Shell cubes that have reached the earlier stages, reported alongside the meshed count.
    private static final java.util.Set<dev.mc3.api.cube.CubePos> SHELL_PREPARED =
            new java.util.HashSet<>();
    private static final java.util.Set<dev.mc3.api.cube.CubePos> SHELL_SENT =
            new java.util.HashSet<>();
    private static final java.util.Set<dev.mc3.api.cube.CubePos> SHELL_APPLIED =
            new java.util.HashSet<>();

    /** Breakdown of one episode's work: "kind/class" -> count. */
    private static final java.util.concurrent.ConcurrentHashMap<String,
            java.util.concurrent.atomic.LongAdder> WORK = new java.util.concurrent.ConcurrentHashMap<>();

    /** The origin tag of whatever generation work runs on this thread, set by the
     *  submitter; when absent the origin is derived from the thread name. */
    private static final ThreadLocal<String> ORIGIN = new ThreadLocal<>();

    /** The chunk columns (x, z) covered by the current shell. */
    private static final java.util.Set<Long> SHELL_COLUMNS = new java.util.HashSet<>();

    /** Packs a chunk column position into a single set key. */
    private static long columnKey(int chunkX, int chunkZ) {
        // Packs x into the high 32 bits and z into the low 32. The mask matters: without it a
        // negative z would sign-extend and flip every bit of x in the key. Example: (1, -1) gives
        // 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) ^ chunkZ & 0xFFFFFFFFL;
    }

    /** Whether a cube is inside the catch-up shell. */
    public static boolean isShell(dev.mc3.api.cube.CubePos cube) {
        if (!ENABLED) return false;
        synchronized (LOCK) {
            return SHELL.contains(cube);
        }
    }

    /**
     * Returns the previous tag so nested submitters can restore it. Pair each call with
     * endOrigin(prev) in a finally block. When tracing is off this returns null and endOrigin does
     * nothing.
     */
    public static String beginOrigin(String origin) {
        if (!ENABLED) return null;
        String prev = ORIGIN.get();
        ORIGIN.set(origin);
        return prev;
    }

    public static void endOrigin(String previous) {
        if (!ENABLED) return;
        // A null previous value means there was no tag before, so the thread-local is removed
        // instead of holding null.
        if (previous == null) {
            ORIGIN.remove();
        } else {
            ORIGIN.set(previous);
        }
    }

    /**
     * This works even when tracing is off, because it only reads the tag and the thread name.
     */
    public static String origin() {
        String tagged = ORIGIN.get();
        if (tagged != null) return tagged;
        String name = Thread.currentThread().getName();
        if (name.startsWith("c2me")) return "c2me";
        if (name.startsWith("mc3-farlod")) return "farlod";
        if (name.startsWith("Server")) return "server";
        if (name.startsWith("Worker-Main")) return "workermain";
        // Strips a trailing counter with an optional '-' or '#' separator, so pool threads group
        // under one name. Example: "pool-7" becomes "pool".
        return name.replaceAll("[-#]?\\d+$", "");
    }

    public static void noteWork(String kind, int chunkX, int chunkZ) {
        if (!ENABLED) return;
        // Classify against the shell columns at the time of the call: "pre" before a
        // shell is set, "core" inside a shell column, "win" within 4 chunks of one,
        // "non" otherwise.
        String cls;
        synchronized (LOCK) {
            // With no shell armed, all work counts as "pre".
            if (SHELL_COLUMNS.isEmpty()) {
                cls = "pre";
            } else if (SHELL_COLUMNS.contains(columnKey(chunkX, chunkZ))) {
                cls = "core";
            } else {
                cls = "non";
                window:
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        if (SHELL_COLUMNS.contains(columnKey(chunkX + dx, chunkZ + dz))) {
                            cls = "win";
                            break window;
                        }
                    }
                }
            }
        }
        // Counting happens outside LOCK. The concurrent map and LongAdder handle parallel workers.
        WORK.computeIfAbsent(kind + "/" + cls, k -> new java.util.concurrent.atomic.LongAdder())
                .increment();
    }

    public static String workSummary() {
        StringBuilder sb = new StringBuilder();
        // Sorted copy, so the keys print in a stable order.
        new java.util.TreeMap<>(WORK).forEach((k, v) -> {
            if (sb.length() > 0) sb.append(' ');
            sb.append(k).append('=').append(v.sum());
        });
        return sb.toString();
    }

    /** Count a cube as having reached a shell stage; only shell members are counted. */
    private static void markShell(java.util.Set<dev.mc3.api.cube.CubePos> stageSet,
            dev.mc3.api.cube.CubePos cube) {
        // Membership is checked under LOCK because setShell can swap SHELL concurrently.
        synchronized (LOCK) {
            if (SHELL.contains(cube)) {
                stageSet.add(cube);
            }
        }
    }

    private TeleportCatchupTrace() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /** A teleport arrived: start a fresh episode rooted at the destination. */
    public static void onTeleport(dev.mc3.api.cube.CubePos dest, String kind) {
        if (!ENABLED) return;
        begin(dest, kind, true);
    }

    /** Per-episode line budgets for finished terrain batches; near batches have their own. */
    private static final AtomicInteger BATCH_LINES = new AtomicInteger();
    private static final AtomicInteger NEAR_BATCH_LINES = new AtomicInteger();

    /** Per-episode line budgets for terrain waits; waits on mc3-urgent threads have
     *  their own. Logged only for waits of at least 30 ms. */
    private static final AtomicInteger WAIT_LINES = new AtomicInteger();
    private static final AtomicInteger URGENT_WAIT_LINES = new AtomicInteger();
    private static final int COLUMN_LINE_CAP = 80;
    private static int columnLines;

    /** A wait of {@code ns} on unfinished terrain; {@code startedHere} tells whether the
     *  waiting thread started the work itself. */
    public static void noteTerrainWait(int chunkX, int chunkZ, int sectionY,
            long ns, boolean startedHere) {
        // Waits under 30 ms are dropped before the lock or the clock is touched.
        if (!ENABLED || ns < 30_000_000L) return;
        boolean urgent = Thread.currentThread().getName().startsWith("mc3-urgent");
        long now = clock.getAsLong();
        int ep;
        long tp;
        synchronized (LOCK) {
            ep = episode;
            tp = STAMPS[TP];
        }
        long end = (now - tp) / 1_000_000L;
        // Only waits within a fixed window after the teleport are logged, up to the budget:
        // 20 s for urgent threads, 3 s otherwise.
        if (urgent ? !(end >= 0 && end <= 20_000 && URGENT_WAIT_LINES.incrementAndGet() <= 400)
                   : !(end >= 0 && end <= 3_000 && WAIT_LINES.incrementAndGet() <= 80)) return;
        Mc3.LOGGER.info(String.format(java.util.Locale.ROOT,
                "[MC3-TPTRACE] ep=%d wait col=%d,%d row=%d wait=%dms end=+%dms here=%s thread=%s",
                ep, chunkX, chunkZ, sectionY, ns / 1_000_000L, end, startedHere,
                Thread.currentThread().getName()));
    }

    public static void noteBatchDone(int chunkX, int chunkZ, int sectionY,
            long startedNanos, String origin) {
        // A start of 0 means batchStamp() ran while tracing was off, so there is no start time to
        // measure from.
        if (!ENABLED || startedNanos == 0) return;
        long now = clock.getAsLong();
        int ep;
        long tp;
        synchronized (LOCK) {
            ep = episode;
            tp = STAMPS[TP];
        }
        long end = (now - tp) / 1_000_000L;
        // Prefetch and urgent ("-u") batches count as near: they get a separate budget and
        // a 20 s window after the teleport; all other batches a 3 s window.
        boolean near = origin.startsWith("prefetch") || origin.endsWith("-u");
        if (near ? !(end >= 0 && end <= 20_000 && NEAR_BATCH_LINES.incrementAndGet() <= 600)
                : !(end >= 0 && end <= 3_000 && BATCH_LINES.incrementAndGet() <= 120)) return;
        Mc3.LOGGER.info(String.format(java.util.Locale.ROOT,
                "[MC3-TPTRACE] ep=%d batch col=%d,%d row=%d start=+%dms end=+%dms dur=%dms origin=%s thread=%s",
                ep, chunkX, chunkZ, sectionY,
                (startedNanos - tp) / 1_000_000L, end,
                (now - startedNanos) / 1_000_000L, origin,
                Thread.currentThread().getName()));
    }

    /** Per-stage split of a single generation, for near cubes. */
    public static void noteStages(dev.mc3.api.cube.CubePos cube, long prefetchNs,
            long skyNs, long decorateNs, long assembleNs) {
        if (!ENABLED || !isNear(cube)) return;
        Mc3.LOGGER.info(String.format(java.util.Locale.ROOT,
                "[MC3-TPTRACE] ep=%d stages cube=%s prefetch=%dms sky=%dms decorate=%dms assemble=%dms thread=%s",
                currentEpisode(), cube, prefetchNs / 1_000_000L, skyNs / 1_000_000L,
                decorateNs / 1_000_000L, assembleNs / 1_000_000L,
                Thread.currentThread().getName()));
    }

    /** Timestamp source for batch-lifetime hooks; 0 when off. */
    public static long batchStamp() {
        return ENABLED ? clock.getAsLong() : 0L;
    }

    /** A cube was demanded. */
    public static void onDemand(dev.mc3.api.cube.CubePos cube) {
        if (!ENABLED) return;
        stage(DEMAND, cube, "");
    }

    /** Generation of a cube started after {@code queueNanos} queued and
     *  {@code admissionNanos} waiting for admission. */
    public static void onGenerationStart(dev.mc3.api.cube.CubePos cube, long queueNanos,
            long admissionNanos) {
        if (!ENABLED) return;
        stage(GEN_START, cube, String.format(java.util.Locale.ROOT,
                " queue=%dms admission=%dms", queueNanos / 1_000_000L, admissionNanos / 1_000_000L));
    }

    public static void onPrepared(dev.mc3.api.cube.CubePos cube) {
        if (!ENABLED) return;
        markShell(SHELL_PREPARED, cube);
        column("prepared", cube);
        stage(PREPARED, cube, "");
    }

    public static void onGenerated(dev.mc3.api.cube.CubePos cube, long terrainWaitNanos,
            int terrainBatchesStarted, long totalNanos) {
        if (!ENABLED || !isNear(cube)) return;
        Mc3.LOGGER.info(String.format(java.util.Locale.ROOT,
                "[MC3-TPTRACE] ep=%d detail=generation cube=%s terrainWait=%dms batches=%d total=%dms",
                currentEpisode(), cube, terrainWaitNanos / 1_000_000L,
                terrainBatchesStarted, totalNanos / 1_000_000L));
    }

    public static void onSent(dev.mc3.api.cube.CubePos cube) {
        if (!ENABLED) return;
        markShell(SHELL_SENT, cube);
        column("sent", cube);
        stage(SENT, cube, "");
    }

    public static void onApplied(dev.mc3.api.cube.CubePos cube) {
        if (!ENABLED) return;
        markShell(SHELL_APPLIED, cube);
        column("applied", cube);
        stage(APPLIED, cube, "");
    }

    public static void onMeshed(int sectionX, int sectionY, int sectionZ) {
        onMeshed(sectionX, sectionY, sectionZ, true);
    }

    /** A section was meshed. Empty meshes are logged apart and not counted as fill. */
    public static void onMeshed(int sectionX, int sectionY, int sectionZ, boolean nonEmpty) {
        if (!ENABLED) return;
        // Section coordinates are used directly as cube coordinates.
        dev.mc3.api.cube.CubePos cube = dev.mc3.api.cube.CubePos.of(sectionX, sectionY, sectionZ);
        column(nonEmpty ? "meshed" : "meshed-empty", cube);
        // The stage stamp is recorded for empty meshes too. Only the fill accounting is limited to
        // non-empty ones.
        stage(MESHED, cube, "");
        if (nonEmpty) {
            visibleContent(cube);
        }
    }

    /** Arms the fill tracker for the current episode with the given shell cubes and
     *  resets the per-stage shell counts. */
    public static void setShell(java.util.Collection<dev.mc3.api.cube.CubePos> cubes) {
        if (!ENABLED) return;
        int size;
        int ep;
        // The shell and its column keys are replaced together, so noteWork and markShell see a
        // consistent shell.
        synchronized (LOCK) {
            SHELL.clear();
            SHELL.addAll(cubes);
            SHELL_COLUMNS.clear();
            for (dev.mc3.api.cube.CubePos c : cubes) {
                SHELL_COLUMNS.add(columnKey(c.x(), c.z()));
            }
            SHELL_MESHED.clear();
            SHELL_PREPARED.clear();
            SHELL_SENT.clear();
            SHELL_APPLIED.clear();
            // Restarting the step index means a re-armed shell reports its percentages from 10%
            // again.
            nextShellStep = 0;
            size = SHELL.size();
            ep = episode;
        }
        // Terrain stats and work counts at arm time, as a baseline.
        Mc3.LOGGER.info("[MC3-TPTRACE] ep={} shell size={} terrain[{}]",
                ep, size, dev.mc3.server.TerrainStats.summary());
        Mc3.LOGGER.info("[MC3-TPTRACE] ep={} shell columns={} work[{}]",
                ep, SHELL_COLUMNS.size(), workSummary());
    }

    private static int nextShellStep;
    private static boolean contentSeen;

    /** Fill accounting for the destination neighbourhood: "first content" when the first
     *  non-empty section within CONTENT_RADIUS of the destination meshes, and a line each
     *  time the meshed share of the shell passes one of SHELL_STEPS. */
    private static void visibleContent(dev.mc3.api.cube.CubePos cube) {
        java.util.List<String> lines = null;
        synchronized (LOCK) {
            // No teleport has happened yet, so there is no destination to measure against.
            if (destination == null) return;
            long since = (clock.getAsLong() - STAMPS[TP]) / 1_000_000L;
            // The radius check is horizontal only, so a section at any height within the radius
            // can be first content.
            if (!contentSeen && Math.abs(cube.x() - destination.x()) <= CONTENT_RADIUS
                    && Math.abs(cube.z() - destination.z()) <= CONTENT_RADIUS) {
                contentSeen = true;
                if (lines == null) lines = new java.util.ArrayList<>(2);
                lines.add(String.format(java.util.Locale.ROOT,
                        "[MC3-TPTRACE] ep=%d stage=first_content +%dms section=%s",
                        episode, since, cube));
            }
            // add() returning false keeps duplicate mesh events from counting twice toward the
            // shell share.
            if (SHELL.contains(cube) && SHELL_MESHED.add(cube)) {
                while (nextShellStep < SHELL_STEPS.length
                        && SHELL_MESHED.size() * 100 >= SHELL_STEPS[nextShellStep] * SHELL.size()) {
                    if (lines == null) lines = new java.util.ArrayList<>(2);
                    lines.add(String.format(java.util.Locale.ROOT,
                            "[MC3-TPTRACE] ep=%d stage=shell pct=%d +%dms meshed=%d/%d prepared=%d sent=%d applied=%d terrain[%s] work[%s]",
                            episode, SHELL_STEPS[nextShellStep], since,
                            SHELL_MESHED.size(), SHELL.size(), SHELL_PREPARED.size(),
                            SHELL_SENT.size(), SHELL_APPLIED.size(),
                            dev.mc3.server.TerrainStats.summary(), workSummary()));
                    nextShellStep++;
                }
            }
        }
        // Logged outside the lock.
        if (lines != null) {
            for (String line : lines) {
                Mc3.LOGGER.info(line);
            }
        }
    }

    private static int currentEpisode() {
        synchronized (LOCK) {
            return episode;
        }
    }

    private static boolean isNear(dev.mc3.api.cube.CubePos cube) {
        synchronized (LOCK) {
            return nearLocked(cube);
        }
    }

    private static boolean nearLocked(dev.mc3.api.cube.CubePos cube) {
        return destination != null
                && Math.abs(cube.x() - destination.x()) <= NEAR_RADIUS
                && Math.abs(cube.y() - destination.y()) <= NEAR_RADIUS
                && Math.abs(cube.z() - destination.z()) <= NEAR_RADIUS;
    }

    private static void begin(dev.mc3.api.cube.CubePos dest, String kind, boolean log) {
        synchronized (LOCK) {
            // Budgets, stamps and shell state all reset together under the lock. A concurrent
            // stage() therefore never mixes stamps from two episodes.
            episode++;
            BATCH_LINES.set(0);
            NEAR_BATCH_LINES.set(0);
            WAIT_LINES.set(0);
            URGENT_WAIT_LINES.set(0);
            destination = dest;
            java.util.Arrays.fill(SEEN, false);
            STAMPS[TP] = clock.getAsLong();
            SEEN[TP] = true;
            summarised = false;
            // SHELL_PREPARED, SHELL_SENT and SHELL_APPLIED are left as they were. They are only
            // cleared by setShell, and markShell ignores cubes outside the emptied SHELL.
            SHELL.clear();
            SHELL_MESHED.clear();
            SHELL_COLUMNS.clear();
            WORK.clear();
            nextShellStep = 0;
            contentSeen = false;
            if (log) {
                Mc3.LOGGER.info("[MC3-TPTRACE] ep={} stage=tp kind={} dest={}", episode, kind, dest);
            }
        }
    }

    private static int columnLinesEpisode = -1;

    /** Per-section lines for the destination column (within 6 cubes vertically),
     *  capped per episode. */
    private static void column(String what, dev.mc3.api.cube.CubePos cube) {
        String line;
        synchronized (LOCK) {
            // Only the destination's own column, within 6 cubes above or below the destination.
            if (destination == null || cube.x() != destination.x()
                    || cube.z() != destination.z()
                    || Math.abs(cube.y() - destination.y()) > 6) return;
            // The cap resets lazily on the first column line of each new episode, instead of in
            // begin().
            if (columnLinesEpisode != episode) {
                columnLinesEpisode = episode;
                columnLines = 0;
            }
            // Post-increment: lines 0 to 79 are logged, so at most COLUMN_LINE_CAP lines per
            // episode.
            if (columnLines++ >= COLUMN_LINE_CAP) return;
            line = String.format(java.util.Locale.ROOT,
                    "[MC3-TPTRACE] ep=%d col %s +%dms cube=%s",
                    episode, what, (clock.getAsLong() - STAMPS[TP]) / 1_000_000L, cube);
        }
        Mc3.LOGGER.info(line);
    }

    static void stage(int index, dev.mc3.api.cube.CubePos cube, String extra) {
        String line = null;
        String summary = null;
        synchronized (LOCK) {
            // Each stage is stamped once per episode, only for cubes near the destination.
            // Everything after the summary is ignored until the next teleport.
            if (summarised || SEEN[index] || !nearLocked(cube)) return;
            long now = clock.getAsLong();
            STAMPS[index] = now;
            SEEN[index] = true;
            line = String.format(java.util.Locale.ROOT,
                    "[MC3-TPTRACE] ep=%d stage=%s +%dms cube=%s%s",
                    episode, NAMES[index], (now - STAMPS[TP]) / 1_000_000L, cube, extra);
            // The first near meshed stamp closes the episode. The summary is built under the lock,
            // so the stamps it reads are consistent, and it is logged after the lock is released.
            if (index == MESHED) {
                summarised = true;
                summary = summaryLocked();
            }
        }
        Mc3.LOGGER.info(line);
        if (summary != null) {
            Mc3.LOGGER.info(summary);
        }
    }

    private static String summaryLocked() {
        StringBuilder sb = new StringBuilder("[MC3-TPTRACE] ep=").append(episode).append(" SUMMARY");
        // Prints consecutive stage deltas. A pair where either stage was never seen prints n/a
        // rather than a difference against a stale stamp from an earlier episode.
        for (int i = 1; i <= MESHED; i++) {
            sb.append(' ').append(NAMES[i - 1]).append("->").append(NAMES[i]).append('=');
            if (SEEN[i] && SEEN[i - 1]) {
                sb.append((STAMPS[i] - STAMPS[i - 1]) / 1_000_000L).append("ms");
            } else {
                sb.append("n/a");
            }
        }
        // MESHED is always seen when this runs from stage(), so this total has no n/a case.
        sb.append(" tp->meshed=").append((STAMPS[MESHED] - STAMPS[TP]) / 1_000_000L).append("ms");
        return sb.toString();
    }

    // --- test seams ----------------------------------------------------------

    static void beginForTest(dev.mc3.api.cube.CubePos dest, LongSupplier testClock) {
        synchronized (LOCK) {
            clock = testClock;
        }
        // Logging is off, so test episodes don't emit a tp line.
        begin(dest, "test", false);
    }

    static String summaryForTest() {
        synchronized (LOCK) {
            // Null until the meshed stage has closed the episode.
            return summarised ? summaryLocked() : null;
        }
    }

    static void resetClockForTest() {
        synchronized (LOCK) {
            clock = System::nanoTime;
        }
    }
}
