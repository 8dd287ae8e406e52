package dev.mc3.server;

import java.util.concurrent.atomic.LongAdder;

/** Counts of the terrain pipeline: cubes loaded from the store, generated and saved, and the terrain cache's batches. */
public final class TerrainStats {
    private static final LongAdder LOADED = new LongAdder();
    private static final LongAdder GENERATED = new LongAdder();
    private static final LongAdder SAVED = new LongAdder();

    private TerrainStats() {}

    static void cubeLoaded() {
        LOADED.increment();
    }

    static void cubeGenerated() {
        GENERATED.increment();
    }

    static void cubeSaved() {
        SAVED.increment();
    }

    /** One-line terrain pipeline stats for trace lines. */
    public static String summary() {
        return "cubes loaded=" + LOADED.sum() + " generated=" + GENERATED.sum() + " saved=" + SAVED.sum()
                + " terrain " + PristineTerrainCache.statsSummary()
                + " inFlight=" + PristineTerrainCache.batchesInFlight();
    }
}
