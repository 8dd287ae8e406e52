/*
 * Runs a WorldgenWorkerAffinity.pinned wrapper on a fresh thread and checks the wrapped body ran
 * exactly once, whether or not pinning succeeded on this machine.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WorldgenWorkerAffinityTest {
    @Test
    void theWorkerBodyRunsWhetherOrNotPinningWorks() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Thread worker = new Thread(WorldgenWorkerAffinity.pinned(runs::incrementAndGet));

        worker.start();
        worker.join();

        assertEquals(1, runs.get());
    }
}
