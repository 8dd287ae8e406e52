/*
 * Checks the far LOD scheduler ring, both through a FarLodFeed whose generation runs on a
 * single-thread pool and on its own. A teleport makes the old epoch's results and plans stale. A
 * column whose generation keeps throwing is retried and then counted as done. A move replans and
 * keeps done columns. Near work holds off starts for a set number of ticks. Feed-driven tests call
 * start, which waits on the pool so the next drainResults sees every finished column.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.FarLodScheduler.Retarget;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The ring rules of the far LOD scheduler as the feed drives it: epochs, retries, replans, near hold-off. */
class FarLodSchedulerTest {
    private static final CubeTrackingView VIEW = new CubeTrackingView(CubePos.of(0, 0, 0), 2, 2);

    /**
     * Generation result for the first test: a one-byte payload at row 0 of the column unpacked
     * from the packed key, with no light layers.
     */
    private static VoxyIngestPayload cube(long column) {
        return new VoxyIngestPayload(CubePos.of(FarLodPlanner.unpackX(column), 0, FarLodPlanner.unpackZ(column)),
                new byte[1], CompactLightLayer.absent(), CompactLightLayer.absent());
    }

    /** Starts columns as the feed does and waits for the single-thread pool to finish them. */
    private static void start(FarLodFeed feed, FarLodScheduler ring, FarLodGeneration generation,
                              ExecutorService pool, int starts) throws Exception {
        feed.startColumns(ring, generation, VIEW, starts);
        // An empty task on a single-thread pool runs only after every task queued before it, so
        // waiting on it waits for all work these starts queued.
        pool.submit(() -> { }).get();
    }

    @Test
    void teleportBumpsTheEpochAndDropsTheOldRingsResults() throws Exception {
        try (ExecutorService pool = Executors.newSingleThreadExecutor()) {
            FarLodGeneration generation = new FarLodGeneration(pool, request -> List.of(cube(request.column())), 1);
            FarLodFeed feed = new FarLodFeed();
            FarLodScheduler ring = feed.installScheduler(2);
            assertEquals(Retarget.MOVE, ring.retarget(0, 0, 1, 0, 0));
            int epoch = ring.epoch();
            long[] oldPlan = FarLodPlanner.orderedColumns(0, 0, 2, 1, 0, 0.4);
            ring.installPlan(oldPlan, epoch);
            start(feed, ring, generation, pool, 4);
            feed.drainResults(ring);
            assertEquals(4, feed.pendingSendCount());
            // The second batch of four is generated but not drained, so its results are still
            // outstanding when the teleport comes.
            start(feed, ring, generation, pool, 4);

            // A jump to x 5000 is a teleport: the epoch rises by exactly one and nothing stays in
            // flight.
            assertEquals(Retarget.TELEPORT, ring.retarget(5000, 0, 1, 0, 1));
            assertEquals(epoch + 1, ring.epoch());
            assertEquals(0, ring.inFlightCount());
            // Pending sends stay at 4: the second batch belonged to the old epoch and is discarded
            // on drain.
            feed.drainResults(ring);
            assertEquals(4, feed.pendingSendCount());
            // A plan installed under the old epoch is ignored, so no plan is ready.
            ring.installPlan(oldPlan, epoch);
            assertFalse(ring.planReady());
        }
    }

    @Test
    void failedColumnIsRetriedThenCountedSoTheRingCompletes() throws Exception {
        try (ExecutorService pool = Executors.newSingleThreadExecutor()) {
            AtomicInteger attempts = new AtomicInteger();
            FarLodGeneration generation = new FarLodGeneration(pool, request -> {
                attempts.incrementAndGet();
                throw new IllegalStateException("test failure");
            }, 1);
            FarLodFeed feed = new FarLodFeed();
            FarLodScheduler ring = feed.installScheduler(1);
            ring.retarget(0, 0, 0, 0, 0);
            ring.installPlan(new long[] {FarLodPlanner.pack(0, 0)}, ring.epoch());
            // Capped at ten passes so the loop ends even if the ring never completes. With
            // MAX_ATTEMPTS n, passes 0 to n-2 leave the ring incomplete and pass n-1 completes it.
            for (int pass = 0; pass < 10 && !ring.ringComplete(); pass++) {
                start(feed, ring, generation, pool, 1);
                feed.drainResults(ring);
                assertEquals(pass + 1 >= FarLodScheduler.MAX_ATTEMPTS, ring.ringComplete());
            }
            assertEquals(FarLodScheduler.MAX_ATTEMPTS, attempts.get());
            assertEquals(1, ring.completedColumns());
            assertEquals(1, ring.doneCount());
        }
    }

    @Test
    void moveReplansAfterAStepAndKeepsDoneColumnsOfTheNewRing() {
        FarLodScheduler ring = new FarLodScheduler(4, 0);
        ring.retarget(0, 0, 1, 0, 0);
        long[] plan = FarLodPlanner.orderedColumns(0, 0, 4, 1, 0, 0.4);
        ring.installPlan(plan, 0);
        long[] first = ring.takeWork(3).toLongArray();
        assertArrayEquals(Arrays.copyOf(plan, 3), first);
        for (long column : first) {
            assertTrue(ring.complete(column, 0, false));
        }

        // A shift of one column is no retarget; a shift of two is a MOVE that calls for a new
        // plan.
        assertEquals(Retarget.NONE, ring.retarget(1, 0, 1, 0, 30));
        assertEquals(Retarget.MOVE, ring.retarget(2, 0, 1, 0, 31));
        ring.installPlan(FarLodPlanner.orderedColumns(2, 0, 4, 1, 0, 0.4), 0);
        // The three columns done before the move lie in the new ring too and stay done.
        assertEquals(3, ring.doneCount());
        // Only columns not yet done are handed out: the plan size less three, never a done column.
        long[] rest = ring.takeWork(1000).toLongArray();
        assertEquals(ring.planSize() - 3, rest.length);
        assertTrue(Arrays.stream(rest).noneMatch(column -> column == first[0]));
    }

    @Test
    void nearWorkHoldsOffStartsUntilTheHoldoffHasPassed() {
        FarLodScheduler ring = new FarLodScheduler(4, 0);
        long holdoff = FarLodScheduler.DEFAULT_HOLDOFF_TICKS;
        // With h the hold-off: no near work means no hold-off; near work at tick 100 holds starts
        // through tick 99 + h and frees them at 100 + h.
        assertFalse(ring.holdsOffForNear(100, false, holdoff));
        assertTrue(ring.holdsOffForNear(100, true, holdoff));
        assertTrue(ring.holdsOffForNear(100 + holdoff - 1, false, holdoff));
        assertFalse(ring.holdsOffForNear(100 + holdoff, false, holdoff));
    }
}
