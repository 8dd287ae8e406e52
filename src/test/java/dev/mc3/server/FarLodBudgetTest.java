/*
 * Checks FarLodBudget's allowance functions directly with fixed arguments: how many columns may
 * start in a tick and how many payloads may be sent.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The per-tick allowances the far LOD feed starts columns and sends payloads by. */
class FarLodBudgetTest {
    /**
     * One nanosecond past the pause threshold.
     */
    private static final long SLOW_TICK = FarLodBudget.PAUSE_TICK_NANOS + 1;

    @Test
    void startsRampUpToTheWorkersCapacityAndStopUnderLoad() {
        double full = FarLodBudget.rampFraction(FarLodBudget.RAMP_TICKS);
        // With two workers, a ramp at 0 allows one start and a full ramp allows four. Each load
        // signal that follows cuts the allowance, down to 0 for the last five.
        assertEquals(1, FarLodBudget.startAllowance(2, 0, 0, false, 0, 0, FarLodBudget.rampFraction(0)));
        assertEquals(4, FarLodBudget.startAllowance(2, 0, 0, false, 0, 0, full));
        assertEquals(1, FarLodBudget.startAllowance(2, 3, 0, false, 0, 0, full));
        assertEquals(0, FarLodBudget.startAllowance(2, 0, 0, true, 0, 0, full));
        assertEquals(0, FarLodBudget.startAllowance(2, 0, 0, false, SLOW_TICK, 0, full));
        assertEquals(0, FarLodBudget.startAllowance(2, 0, 0, false, 0, FarLodBudget.MAX_OLD_GEN_FRACTION, full));
        assertEquals(0, FarLodBudget.startAllowance(2, 0, FarLodBudget.MAX_QUEUED_SENDS, false, 0, 0, full));
    }

    @Test
    void sendsTakeTheLeastOfRateLeftoverBudgetAndQueueAndPauseOnSlowTicks() {
        // The allowance is the least of the three limits: 16 when the rate is smallest, 5 or 3
        // when another limit is smaller, and 0 on a slow tick.
        assertEquals(16, FarLodBudget.sendAllowance(16, 100, 0, 500));
        assertEquals(5, FarLodBudget.sendAllowance(16, 5, 0, 500));
        assertEquals(3, FarLodBudget.sendAllowance(16, 100, 0, 3));
        assertEquals(0, FarLodBudget.sendAllowance(16, 100, SLOW_TICK, 500));
    }
}
