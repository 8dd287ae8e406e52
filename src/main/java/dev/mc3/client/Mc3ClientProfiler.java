package dev.mc3.client;

import dev.mc3.Mc3;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Client profiling and logging hooks: a client tick that comes a quarter second or more after the
 * previous one is logged as {@code MC3-CLIENT-STALL}, with the collectors' time in that gap, which
 * tells full-GC stalls (see {@link dev.mc3.Mc3GcHeadroom}) from others, and the cube cache's state.
 */
public final class Mc3ClientProfiler {
    /**
     * 250 ms, five ticks at the normal 50 ms tick length.
     */
    private static final long STALL_NANOS = 250_000_000L;

    private static long lastTickNanos;
    private static long lastGcMillis;

    private Mc3ClientProfiler() {}

    /** Called from {@link Mc3Client#onInitializeClient()}: watches the gaps between client ticks. */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick(System.nanoTime()));
    }

    private static void onTick(long now) {
        long gcMillis = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime returns -1 when a collector does not report time; clamping to 0
            // keeps that from lowering the sum.
            gcMillis += Math.max(0, collector.getCollectionTime());
        }
        // On the first tick lastTickNanos is still 0, so there is no gap to measure.
        if (lastTickNanos != 0 && now - lastTickNanos >= STALL_NANOS) {
            Mc3.LOGGER.info("MC3-CLIENT-STALL ms={} gcMs={} cubes={} pendingMirror={} pendingLight={}",
                    (now - lastTickNanos) / 1_000_000, gcMillis - lastGcMillis, ClientCubeCache.knownSectionCount(),
                    ClientCubeCache.pendingMirrorCount(), ClientCubeCache.pendingLightUpdateCount());
        }
        lastTickNanos = now;
        lastGcMillis = gcMillis;
    }
}
