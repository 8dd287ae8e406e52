/*
 * Size limits for the Starlight mixins: a queue array longer than a system-property cap (default 4
 * × 1024 × 1024 entries) is swapped for a fresh 4096-entry array with its counter reset, and
 * engine pools are capped at a property-set count that defaults to half the processors, at least
 * 2, so 4 on 8 processors.
 */
package dev.mc3.compat.starlight;

public final class StarlightQueueLimits {

    public static final int INITIAL_QUEUE_LENGTH = 4096;

    public static final int MAX_RETAINED_QUEUE_LENGTH =
            Integer.getInteger("mc3.starlight.maxRetainedQueue", 4 * 1024 * 1024);

    public static final int MAX_POOLED_ENGINES = Integer.getInteger("mc3.starlight.enginePool",
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2));

    private StarlightQueueLimits() {}

    public static long[] retained(final long[] queue) {
        return queue.length > MAX_RETAINED_QUEUE_LENGTH ? new long[INITIAL_QUEUE_LENGTH] : queue;
    }

    public static int retainedCounter(final long[] queue, final int counter) {
        return queue.length > MAX_RETAINED_QUEUE_LENGTH ? 0 : counter;
    }

    public static boolean mayPool(final int pooled) {
        return pooled < MAX_POOLED_ENGINES;
    }
}
