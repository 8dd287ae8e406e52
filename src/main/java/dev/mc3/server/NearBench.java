package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Benchmark of near-field regeneration that observes finished terrain batches. Off unless
 * {@code -Dmc3.nearBench.rounds} asks for rounds; every 256 batches it logs what it saw.
 */
final class NearBench {
    /**
     * Read once when the class loads. A negative value counts as 0, which keeps the bench off.
     */
    private static final int ROUNDS = Math.max(0, Integer.getInteger("mc3.nearBench.rounds", 0));
    private static final AtomicLong BATCHES = new AtomicLong();
    private static final AtomicLong CUBES = new AtomicLong();
    private static final AtomicLong SOLID_CUBES = new AtomicLong();

    private NearBench() {}

    /** Regeneration rounds still to run; 0 when the bench is off. */
    static int regenRounds() {
        return ROUNDS;
    }

    /** Sees one finished terrain batch. */
    static void observeTerrain(List<LayeredChunkGenerator.GeneratedNoiseCube> cubes) {
        CUBES.addAndGet(cubes.size());
        // A cube counts as solid when its section holds any non-air block.
        SOLID_CUBES.addAndGet(cubes.stream().filter(cube -> !cube.section().hasOnlyAir()).count());
        // The counters are atomic, so batches from several threads can report at once. Only the
        // caller whose increment reaches a multiple of 256 logs. Its totals may already include
        // batches counted after its own.
        final long batches = BATCHES.incrementAndGet();
        if (batches % 256 == 0) {
            Mc3.LOGGER.info("[MC3-NEARBENCH] {} terrain batches: {} cubes, {} with blocks",
                batches, CUBES.get(), SOLID_CUBES.get());
        }
    }
}
