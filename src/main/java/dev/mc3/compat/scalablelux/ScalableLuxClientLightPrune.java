/*
 * Reaches two long-keyed maps inside a light engine object through public no-argument methods
 * found by reflection, and removes every key the caller's predicate rejects. prune caches the two
 * Method handles per engine class under the class lock, prunes both maps and adds the count to a
 * process-wide running total. mapSizes looks the methods up afresh on each call and only reads
 * sizes. A lookup or invocation failure yields zero removed or -1 sizes instead of an exception.
 */
package dev.mc3.compat.scalablelux;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.Nullable;

public final class ScalableLuxClientLightPrune {

    static final String BLOCK_MAP_ACCESSOR = "scalablelux$getBlockLightMap";
    static final String SKY_MAP_ACCESSOR = "scalablelux$getSkyLightMap";

    /**
     * Engine class the two cached Method fields were resolved for; all three are written together
     * only inside the synchronized block in prune.
     */
    @Nullable private static volatile Class<?> resolvedFor;
    @Nullable private static volatile Method blockMap;
    @Nullable private static volatile Method skyMap;

    /**
     * Running total of keys removed by every successful prune call, read through totalPruned.
     */
    private static final AtomicLong PRUNED = new AtomicLong();

    private ScalableLuxClientLightPrune() {}

    public static long totalPruned() {
        return PRUNED.get();
    }

    public static int[] mapSizes(final Object engine) {
        // -1 marks a size that could not be read; if the block map is read but the sky call fails,
        // the result is {n, -1}.
        final int[] sizes = {-1, -1};
        try {
            final Method block = accessor(engine.getClass(), BLOCK_MAP_ACCESSOR);
            final Method sky = accessor(engine.getClass(), SKY_MAP_ACCESSOR);
            if (block == null || sky == null) {
                return sizes;
            }
            sizes[0] = ((Long2ObjectMap<?>) block.invoke(engine)).size();
            sizes[1] = ((Long2ObjectMap<?>) sky.invoke(engine)).size();
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
        }
        return sizes;
    }

    public static int prune(final Object engine, final LongPredicate present) {
        final Method block;
        final Method sky;
        synchronized (ScalableLuxClientLightPrune.class) {
            if (resolvedFor != engine.getClass()) {
                blockMap = accessor(engine.getClass(), BLOCK_MAP_ACCESSOR);
                skyMap = accessor(engine.getClass(), SKY_MAP_ACCESSOR);
                resolvedFor = engine.getClass();
            }
            block = blockMap;
            sky = skyMap;
        }
        // With either accessor missing or not returning a Long2ObjectMap, nothing is pruned and
        // the total is unchanged.
        if (block == null || sky == null) {
            return 0;
        }
        try {
            final int removed = pruneMap((Long2ObjectMap<?>) block.invoke(engine), present)
                    + pruneMap((Long2ObjectMap<?>) sky.invoke(engine), present);
            PRUNED.addAndGet(removed);
            return removed;
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int pruneMap(@Nullable final Long2ObjectMap<?> map, final LongPredicate present) {
        if (map == null) {
            return 0;
        }
        final int before = map.size();
        // Keys for which present returns false are dropped; the count is the size difference, so a
        // map of 10 keys with 3 rejected returns 3.
        map.keySet().removeIf(key -> !present.test(key));
        return before - map.size();
    }

    @Nullable
    private static Method accessor(final Class<?> type, final String name) {
        try {
            final Method method = type.getMethod(name);
            // Only a public method, declared or inherited, whose declared return type is a
            // Long2ObjectMap is accepted; any other method or a lookup failure gives null.
            return Long2ObjectMap.class.isAssignableFrom(method.getReturnType()) ? method : null;
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
