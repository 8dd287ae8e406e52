package dev.mc3.server;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

import org.jetbrains.annotations.Nullable;

/** Reads how full the old-generation heap is, from the JVM's memory pool beans. */
final class HeapPressure {
    /** The old-generation pool ("G1 Old Gen", "PS Old Gen", "Tenured Gen", ...); null: the whole heap. */
    private static final @Nullable MemoryPoolMXBean OLD_GEN = findOldGen();

    private HeapPressure() {}

    /** The old-generation heap in use, as a fraction 0..1; the whole heap where no old pool is named. */
    static double oldGenFraction() {
        // Without a named old pool, the whole heap is measured.
        MemoryUsage usage = OLD_GEN != null
                ? OLD_GEN.getUsage()
                : ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // A pool without a defined maximum is measured against the heap's maximum.
        long max = usage.getMax() > 0 ? usage.getMax() : Runtime.getRuntime().maxMemory();
        // With an unknown or unbounded maximum, the reported fill is 0, so heap pressure never
        // stops work.
        if (max <= 0 || max == Long.MAX_VALUE) {
            return 0.0D;
        }
        // Kept within 0..1 whatever the pool reports.
        return Math.clamp((double) usage.getUsed() / max, 0.0D, 1.0D);
    }

    private static @Nullable MemoryPoolMXBean findOldGen() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            // The first heap pool whose name contains "Old" or "Tenured" is used. It is looked up
            // once, at class load.
            if (pool.getType() == MemoryType.HEAP && (name.contains("Old") || name.contains("Tenured"))) {
                return pool;
            }
        }
        return null;
    }
}
