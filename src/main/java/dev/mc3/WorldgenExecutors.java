package dev.mc3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread pools and pool sizing for world generation. */
public final class WorldgenExecutors {
    /** Thread priority for background worldgen workers. */
    public static final int BACKGROUND_PRIORITY = 1;
    /** Default near-field worker priority, tuneable via {@code -Dmc3.worldgen.nearPriority} (1..10). */
    static final int NEAR_FIELD_DEFAULT_PRIORITY = 5;
    public static final int URGENT_PRIORITY = 5;
    static final String WORKERS_PROPERTY = "mc3.worldgen.backgroundWorkers";
    static final String PREFETCH_THREADS_PROPERTY = "mc3.terrainPrefetchThreads";

    public static int nearFieldPriority() {
        // Out-of-range values are clamped, so 0 becomes 1 and 20 becomes 10; an unparsable value
        // falls back to the default.
        return Math.clamp(Integer.getInteger("mc3.worldgen.nearPriority", NEAR_FIELD_DEFAULT_PRIORITY), 1, 10);
    }
    private WorldgenExecutors() {}

    public static ExecutorService fixedExecutor(String workerPrefix, int priority, int poolSize) {
        return fixedExecutor(workerPrefix, priority, poolSize, false);
    }

    /**
     * @param pinWorkerAffinity whether to pin the workers via {@link WorldgenWorkerAffinity}
     */
    public static ExecutorService fixedExecutor(
        String workerPrefix,
        int priority,
        int poolSize,
        boolean pinWorkerAffinity
    ) {
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory factory = r -> {
            // Pinning wraps the task, so affinity applies on the worker thread before the task
            // runs.
            Thread thread = new Thread(pinWorkerAffinity ? WorldgenWorkerAffinity.pinned(r) : r,
                workerPrefix + sequence.incrementAndGet());
            // Daemon workers do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
        return Executors.newFixedThreadPool(poolSize, factory);
    }

    /**
     * Fixed-size pool on an unbounded priority queue, so queued tasks start in the order their
     * comparison defines rather than in submission order.
     */
    public static ExecutorService priorityFixedExecutor(String workerPrefix, int priority, int poolSize) {
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, workerPrefix + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
        // Core and max sizes are equal and the queue is unbounded, so the pool never grows past
        // poolSize and submissions are never rejected; queued tasks must be mutually comparable or
        // the queue throws.
        return new ThreadPoolExecutor(
            poolSize,
            poolSize,
            0,
            TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(),
            factory
        );
    }

    public static int worldgenParallelism() {
        int processors = Runtime.getRuntime().availableProcessors();
        String override = System.getProperty("mc3.worldgenParallelism");
        if (override == null) {
            return processors;
        }
        try {
            // Values are clamped to 1..256; an unparsable value falls back to the processor count.
            return Math.clamp(Integer.parseInt(override.trim()), 1, 256);
        } catch (NumberFormatException ignored) {
            return processors;
        }
    }

    /**
     * Thread count for the background chunk-gen pool: processors*2+8 by default, overridable via
     * {@code -Dmc3.worldgen.backgroundWorkers} or the config, clamped to at most that default.
     */
    public static int backgroundPoolSize(int availableProcessors) {
        // With 8 processors this gives 8*2+8 = 24, which is also the upper clamp for any override.
        int defaultSize = availableProcessors * 2 + 8;
        String override = System.getProperty(WORKERS_PROPERTY);
        if (override != null) {
            try {
                // An unparsable property falls through to the config value instead of the default.
                return Math.clamp(Integer.parseInt(override.trim()), 1, defaultSize);
            } catch (NumberFormatException ignored) {}
        }
        int configured = Mc3Config.get().worldgenBackgroundWorkers;
        // Zero or negative in the config means use the default size.
        if (configured > 0) {
            return Math.clamp(configured, 1, defaultSize);
        }
        return defaultSize;
    }

    /**
     * Size for the terrain prefetch pool: half the processors, clamped to [2, 8]; override via
     * {@code -Dmc3.terrainPrefetchThreads} (clamped to [0, 64]).
     */
    public static int terrainPrefetchPoolSize(int availableProcessors) {
        String override = System.getProperty(PREFETCH_THREADS_PROPERTY);
        if (override != null) {
            try {
                // Zero is allowed here, unlike the other pools, so the prefetch pool size can be
                // set to none.
                return Math.clamp(Integer.parseInt(override.trim()), 0, 64);
            } catch (NumberFormatException ignored) {}
        }
        // With 6 processors this gives 3; 2 processors still give 2, and 32 processors give 8.
        return Math.clamp(availableProcessors / 2, 2, 8);
    }

    /** Fixed thread count for the urgent lane. */
    public static int urgentPoolSize() {
        return 4;
    }
}
