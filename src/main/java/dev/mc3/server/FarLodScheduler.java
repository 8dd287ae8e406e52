package dev.mc3.server;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import org.jetbrains.annotations.Nullable;

/**
 * Ring state of one far LOD feed: the planned columns, those in flight and those done, per epoch.
 *
 * <p>A teleport bumps the epoch and drops the whole ring, so results of the old epoch are refused.
 * A failed column goes back to the front of the work up to {@link #MAX_ATTEMPTS} times and then
 * counts as done, so a ring with a column that always fails still completes.
 *
 * <p>Threading: the server tick thread only.
 */
final class FarLodScheduler {

    /** Ticks the feed keeps holding off after the near field was last busy. */
    static final long DEFAULT_HOLDOFF_TICKS = 40L;
    /** Attempts of one column before a failure counts it as done. */
    static final int MAX_ATTEMPTS = 3;
    /** A centre jump of more than this many chunks (or half the radius, if more) is a teleport. */
    private static final int TELEPORT_MIN_CHUNKS = 16;
    /** A move of this many chunks (or an eighth of the radius, if more) from the plan's centre replans. */
    private static final int REPLAN_MIN_CHUNKS = 2;
    /** A look direction turned past this cosine from the plan's direction (60 degrees) replans. */
    private static final double REPLAN_TURN_COS = 0.5D;
    /** Ticks between two replans for a move or turn; a teleport is never held back. */
    private static final long REPLAN_MIN_TICKS = 20L;

    /** What a move of the player means for the plan. */
    enum Retarget {
        NONE,
        MOVE,
        TELEPORT
    }

    private final int radius;
    private int epoch;

    /**
     * Null until the first plan of the current ring is installed.
     */
    private long @Nullable [] plan;
    /** Plan positions below the cursor are done, in flight or waiting in {@link #retry}. */
    private int cursor;
    /**
     * The plan's columns as a set, for membership checks on completion and at a reinstall.
     */
    private final LongOpenHashSet planned = new LongOpenHashSet();
    private final LongOpenHashSet done = new LongOpenHashSet();
    private final LongOpenHashSet inFlight = new LongOpenHashSet();
    private final LongArrayList retry = new LongArrayList();
    /**
     * Failure counts are cleared only with the ring, so they survive replans within one epoch.
     */
    private final Long2IntOpenHashMap failures = new Long2IntOpenHashMap();

    private boolean targeted;
    private int lastX;
    private int lastZ;
    private int planX;
    private int planZ;
    private double planLookX;
    private double planLookZ;
    private long planTick;
    /**
     * Long.MIN_VALUE means never busy. The check against it also keeps now - nearBusyTick from
     * overflowing.
     */
    private long nearBusyTick = Long.MIN_VALUE;

    FarLodScheduler(int radius, int initialEpoch) {
        this.radius = radius;
        this.epoch = initialEpoch;
    }

    int radius() {
        return radius;
    }

    int epoch() {
        return epoch;
    }

    /** Whether the plan must be rebuilt for this centre and look direction; a teleport bumps the epoch. */
    Retarget retarget(int centreChunkX, int centreChunkZ, double lookX, double lookZ, long gameTick) {
        // The first call after construction or a reset always reports MOVE, so a plan gets built.
        if (!targeted) {
            targeted = true;
            aim(centreChunkX, centreChunkZ, lookX, lookZ, gameTick);
            return Retarget.MOVE;
        }
        // Measured from the centre of the previous call, so only a jump between two calls counts
        // as a teleport. Long arithmetic avoids overflow.
        long jump = Math.max(Math.abs((long) centreChunkX - lastX), Math.abs((long) centreChunkZ - lastZ));
        // For example, radius 64 treats a jump of more than 32 chunks as a teleport; radius 20
        // uses the minimum, 16.
        if (jump > Math.max(TELEPORT_MIN_CHUNKS, radius / 2)) {
            epoch++;
            clearRing();
            aim(centreChunkX, centreChunkZ, lookX, lookZ, gameTick);
            return Retarget.TELEPORT;
        }
        // Only a non-teleport call reaches here; on a teleport, aim records the new position
        // instead.
        lastX = centreChunkX;
        lastZ = centreChunkZ;
        // The teleport check comes first, so only moves and turns wait out the 20 ticks since the
        // last plan.
        if (gameTick - planTick < REPLAN_MIN_TICKS) {
            return Retarget.NONE;
        }
        long moved = Math.max(Math.abs((long) centreChunkX - planX), Math.abs((long) centreChunkZ - planZ));
        double turn = cosine(planLookX, planLookZ, lookX, lookZ);
        // For example, radius 64 replans after 8 chunks; radius 8 after 2. Moves are measured from
        // the plan's centre, not the last call's.
        if (moved >= Math.max(REPLAN_MIN_CHUNKS, radius / 8) || turn < REPLAN_TURN_COS) {
            aim(centreChunkX, centreChunkZ, lookX, lookZ, gameTick);
            return Retarget.MOVE;
        }
        return Retarget.NONE;
    }

    private void aim(int x, int z, double lookX, double lookZ, long gameTick) {
        lastX = planX = x;
        lastZ = planZ = z;
        planLookX = lookX;
        planLookZ = lookZ;
        planTick = gameTick;
    }

    /** Cosine between two horizontal directions; 1 when both are about vertical, 0 when one is. */
    private static double cosine(double ax, double az, double bx, double bz) {
        double a = Math.sqrt(ax * ax + az * az);
        double b = Math.sqrt(bx * bx + bz * bz);
        // A look about straight up or down has no horizontal direction. Both such looks count as
        // the same direction; only one such look counts as a right angle, which is below 0.5 and
        // so replans.
        if (a < 1.0E-6D || b < 1.0E-6D) {
            return a < 1.0E-6D && b < 1.0E-6D ? 1.0D : 0.0D;
        }
        return (ax * bx + az * bz) / (a * b);
    }

    /**
     * Installs the ordered packed columns, unless {@code epoch} is stale. Done columns still in
     * the new ring stay done; columns in flight finish as they are.
     */
    void installPlan(long[] packedColumns, int epoch) {
        // A plan computed before a teleport belongs to the old epoch and is dropped.
        if (epoch != this.epoch) {
            return;
        }
        plan = packedColumns;
        cursor = 0;
        planned.clear();
        planned.addAll(LongArrayList.wrap(packedColumns));
        // done holds only planned columns, which lets ringComplete compare its size with the plan
        // length.
        done.retainAll(planned);
        // The cursor restarts, so the scan meets the waiting retries again in plan order.
        retry.clear();
    }

    /** The next columns to start, marked in flight: retries first, then the plan in order. */
    LongArrayList takeWork(int max) {
        LongArrayList work = new LongArrayList();
        while (work.size() < max && !retry.isEmpty()) {
            // Retries are taken from the front, in the order they failed.
            long column = retry.removeLong(0);
            inFlight.add(column);
            work.add(column);
        }
        while (work.size() < max && plan != null && cursor < plan.length) {
            long column = plan[cursor++];
            // A column still in flight from before a replan is passed over, but the cursor moves
            // past it; its completion marks it done.
            if (!done.contains(column) && inFlight.add(column)) {
                work.add(column);
            }
        }
        return work;
    }

    /**
     * Finishes an in-flight column; {@code false} for a stale epoch or unknown column. A failed
     * column is retried until its attempts run out, then counted as done.
     */
    boolean complete(long column, int epoch, boolean failed) {
        // Stale or unknown results change nothing.
        if (epoch != this.epoch || !inFlight.remove(column)) {
            return false;
        }
        if (!planned.contains(column)) {
            return true; // left the ring on a replan; its cubes are still good to send
        }
        // addTo returns the count before this failure. The first failure gives 0 + 1 = 1 < 3 and
        // is retried; the third gives 2 + 1 = 3 and counts as done, so a column runs at most 3
        // times.
        if (failed && failures.addTo(column, 1) + 1 < MAX_ATTEMPTS) {
            retry.add(column);
            return true;
        }
        done.add(column);
        return true;
    }

    int inFlightCount() {
        return inFlight.size();
    }

    /** Whether new columns wait while the near field is busy or within the holdoff after it was. */
    boolean holdsOffForNear(long now, boolean nearBusy, long holdoffTicks) {
        if (nearBusy) {
            nearBusyTick = now;
            return true;
        }
        // For example, busy at tick 100 with a holdoff of 40 holds off through tick 139.
        return nearBusyTick != Long.MIN_VALUE && now - nearBusyTick < holdoffTicks;
    }

    /** Drops the ring and the target; the next retarget plans afresh. */
    void reset() {
        clearRing();
        targeted = false;
        nearBusyTick = Long.MIN_VALUE;
    }

    private void clearRing() {
        plan = null;
        cursor = 0;
        planned.clear();
        done.clear();
        inFlight.clear();
        retry.clear();
        failures.clear();
    }

    /** Plan installed, every column done and none in flight. */
    boolean ringComplete() {
        // Needs each plan column to appear once; a repeated column would keep done smaller than
        // the plan forever.
        return plan != null && done.size() == plan.length && inFlight.isEmpty();
    }

    /** Columns of the current ring that are done; the same count as {@link #doneCount()}. */
    long completedColumns() {
        return done.size();
    }

    int doneCount() {
        return done.size();
    }

    int planSize() {
        return plan == null ? 0 : plan.length;
    }

    boolean planReady() {
        return plan != null;
    }
}
