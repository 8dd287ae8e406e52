/*
 * Checks how WorldgenExecutors sizes its pools from system properties, the config and the
 * processor count. Unset or unparsable properties fall back, and set values are clamped to fixed
 * ranges. Properties are JVM-wide, so each is set just before the read, and all of them are
 * cleared after every test.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldgenExecutorsTest {
    private static final String[] PROPERTIES = {"mc3.worldgenParallelism", "mc3.worldgen.backgroundWorkers",
        "mc3.terrainPrefetchThreads", "mc3.worldgen.nearPriority"};

    @AfterEach
    void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        // Zero is the unset value: with it the background size falls back to its default, so every
        // test starts from that state.
        Mc3Config.get().worldgenBackgroundWorkers = 0;
    }

    /**
     * Sets the property, then reads the size; the property stays set until clearProperties runs.
     */
    private static int with(String property, String value, IntSupplier size) {
        System.setProperty(property, value);
        return size.getAsInt();
    }

    @Test
    void parallelismIsTheProcessorsUnlessSetWithin1To256() {
        int processors = Runtime.getRuntime().availableProcessors();
        assertEquals(processors, WorldgenExecutors.worldgenParallelism());
        assertEquals(1, with("mc3.worldgenParallelism", "0", WorldgenExecutors::worldgenParallelism));
        assertEquals(256, with("mc3.worldgenParallelism", "999", WorldgenExecutors::worldgenParallelism));
        assertEquals(processors, with("mc3.worldgenParallelism", "many", WorldgenExecutors::worldgenParallelism));
    }

    @Test
    void backgroundWorkersComeFromThePropertyThenTheConfigAndNeverExceedTheDefault() {
        // For 8 the default is 24. A config value of 5 is taken, a property of 100 is clamped down
        // to 24, and an unparsable property falls through to the config's 5.
        assertEquals(24, WorldgenExecutors.backgroundPoolSize(8));
        Mc3Config.get().worldgenBackgroundWorkers = 5;
        assertEquals(5, WorldgenExecutors.backgroundPoolSize(8));
        assertEquals(24, with("mc3.worldgen.backgroundWorkers", "100", () -> WorldgenExecutors.backgroundPoolSize(8)));
        assertEquals(5, with("mc3.worldgen.backgroundWorkers", "x", () -> WorldgenExecutors.backgroundPoolSize(8)));
    }

    @Test
    void prefetchThreadsAreHalfTheProcessorsWithin2To8AndMayBeSetToNone() {
        // Half the processors, clamped to 2..8: 2 gives 1, raised to 2; 6 gives 3; 32 gives 16,
        // cut to 8. A property bypasses that range: 0 means no pool and 100 stops at 64.
        assertEquals(2, WorldgenExecutors.terrainPrefetchPoolSize(2));
        assertEquals(3, WorldgenExecutors.terrainPrefetchPoolSize(6));
        assertEquals(8, WorldgenExecutors.terrainPrefetchPoolSize(32));
        assertEquals(0, with("mc3.terrainPrefetchThreads", "0", () -> WorldgenExecutors.terrainPrefetchPoolSize(6)));
        assertEquals(64, with("mc3.terrainPrefetchThreads", "100", () -> WorldgenExecutors.terrainPrefetchPoolSize(6)));
    }

    @Test
    void nearFieldPriorityIsAThreadPriority() {
        // Default 5; a property is clamped into Java's thread priority range of 1 to 10.
        assertEquals(5, WorldgenExecutors.nearFieldPriority());
        assertEquals(1, with("mc3.worldgen.nearPriority", "0", WorldgenExecutors::nearFieldPriority));
        assertEquals(10, with("mc3.worldgen.nearPriority", "20", WorldgenExecutors::nearFieldPriority));
    }
}
