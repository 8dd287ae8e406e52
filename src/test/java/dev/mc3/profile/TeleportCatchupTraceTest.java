/*
 * Drives TeleportCatchupTrace with a clock the tests move by hand. beginForTest opens an episode
 * toward DEST that reads the field now, and resetClockForTest restores the real clock after each
 * test. Stages are stamped against the episode, and a summary of the millisecond gaps between
 * consecutive stages appears only once the destination cube meshes. The third test captures
 * System.err to read the progress lines printed as a shell of cubes meshes.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Catch-up episodes on a test clock; the tests run with -Dmc3.tpTrace=true (pom.xml), for the public hooks. */
class TeleportCatchupTraceTest {
    private static final CubePos DEST = CubePos.of(10, 4, -3);
    /**
     * Nanoseconds. The lambda reads this field on each call, so assigning it moves the trace's
     * clock.
     */
    private long now;

    @BeforeEach
    void teleport() {
        TeleportCatchupTrace.beginForTest(DEST, () -> now);
    }

    @AfterEach
    void realClock() {
        TeleportCatchupTrace.resetClockForTest();
    }

    @Test
    void anEpisodeStampsItsStagesInOrderAndIsSummarisedWhenANearCubeMeshes() {
        // Stage k advances the clock by k ms, so the gaps come out as 1 to 6 ms and the total as 1
        // + 2 + … + 6 = 21 ms. Before each stage the summary is still null, because it appears
        // only at MESHED.
        for (int stage = TeleportCatchupTrace.DEMAND; stage <= TeleportCatchupTrace.MESHED; stage++) {
            assertNull(TeleportCatchupTrace.summaryForTest());
            now += stage * 1_000_000L;
            TeleportCatchupTrace.stage(stage, DEST, "");
        }
        assertTrue(TeleportCatchupTrace.summaryForTest().endsWith(" SUMMARY tp->demand=1ms demand->gen_start=2ms"
                + " gen_start->prepared=3ms prepared->sent=4ms sent->applied=5ms applied->meshed=6ms tp->meshed=21ms"));
    }

    @Test
    void stagesAwayFromTheDestinationAgainOrAfterTheSummaryAreIgnored() {
        // The demand stamps at 5 ms are what tp->demand measures (5 ms). The repeated DEMAND at
        // DEST at 9 ms does not restamp it; GEN_START at 9 ms gives 4 ms.
        now = 5_000_000L;
        TeleportCatchupTrace.stage(TeleportCatchupTrace.DEMAND, CubePos.of(13, 4, -3), "");
        TeleportCatchupTrace.stage(TeleportCatchupTrace.DEMAND, CubePos.of(12, 2, -1), "");
        now = 9_000_000L;
        TeleportCatchupTrace.stage(TeleportCatchupTrace.DEMAND, DEST, "");
        TeleportCatchupTrace.stage(TeleportCatchupTrace.GEN_START, DEST, "");
        now = 10_000_000L;
        // MESHED at 10 ms closes the episode with the skipped stages shown as n/a. APPLIED after
        // the summary changes nothing.
        TeleportCatchupTrace.stage(TeleportCatchupTrace.MESHED, DEST, "");
        TeleportCatchupTrace.stage(TeleportCatchupTrace.APPLIED, DEST, "");
        assertTrue(TeleportCatchupTrace.summaryForTest().endsWith(" SUMMARY tp->demand=5ms demand->gen_start=4ms"
                + " gen_start->prepared=n/a prepared->sent=n/a sent->applied=n/a applied->meshed=n/a tp->meshed=10ms"));
    }

    @Test
    void theShellReportsEachShareOfItsCubesThatMeshedWithContent() {
        List<CubePos> shell = List.of(DEST, CubePos.of(10, 5, -3), CubePos.of(10, 6, -3), CubePos.of(11, 4, -3));
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            TeleportCatchupTrace.setShell(shell);
            // Meshing without content counts for nothing: no line is printed for it.
            TeleportCatchupTrace.onMeshed(DEST.x(), DEST.y(), DEST.z(), false);
            shell.forEach(cube -> TeleportCatchupTrace.onMeshed(cube.x(), cube.y(), cube.z()));
        } finally {
            System.setErr(err);
        }
        // Four cubes, each worth 25 %. The first mesh crosses the 10 and 25 thresholds (1/4), the
        // second reaches 50, the third 75, and the fourth crosses 90 and 100 at 4/4.
        assertEquals(List.of("10 1", "25 1", "50 2", "75 3", "90 4", "100 4"), Pattern.compile("pct=(\\d+) \\+\\d+ms meshed=(\\d)/4")
                .matcher(out.toString(StandardCharsets.UTF_8)).results().map(m -> m.group(1) + " " + m.group(2)).toList());
    }
}
