package dev.mc3.server;

import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.List;

/** Benchmark of near-field regeneration that observes finished terrain batches. */
final class NearBench {
    private NearBench() {}

    /** Regeneration rounds still to run; 0 when the bench is off. */
    static int regenRounds() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Sees one finished terrain batch. */
    static void observeTerrain(List<LayeredChunkGenerator.GeneratedNoiseCube> cubes) {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
