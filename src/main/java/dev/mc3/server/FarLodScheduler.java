package dev.mc3.server;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/** Ring state of one far LOD feed: the planned columns, those in flight and those done, per epoch. */
final class FarLodScheduler {

    /** Ticks the feed keeps holding off after the near field was last busy. */
    static final long DEFAULT_HOLDOFF_TICKS = 40L;

    /** What a move of the player means for the plan. */
    enum Retarget {
        NONE,
        MOVE,
        TELEPORT
    }

    FarLodScheduler(int radius, int initialEpoch) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    int radius() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    int epoch() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether the plan must be rebuilt for this centre and look direction; a teleport bumps the epoch. */
    Retarget retarget(int centreChunkX, int centreChunkZ, double lookX, double lookZ, long gameTick) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Installs the ordered packed columns, unless {@code epoch} is stale. */
    void installPlan(long[] packedColumns, int epoch) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** The next columns to start, marked in flight. */
    LongArrayList takeWork(int max) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Finishes an in-flight column; {@code false} for a stale epoch or unknown column. */
    boolean complete(long column, int epoch, boolean failed) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    int inFlightCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Whether new columns wait while the near field is busy or within the holdoff after it was. */
    boolean holdsOffForNear(long now, boolean nearBusy, long holdoffTicks) {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    void reset() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    /** Plan installed, every column done and none in flight. */
    boolean ringComplete() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    long completedColumns() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    int doneCount() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    int planSize() {
        throw new UnsupportedOperationException("MC3-TODO");
    }

    boolean planReady() {
        throw new UnsupportedOperationException("MC3-TODO");
    }
}
