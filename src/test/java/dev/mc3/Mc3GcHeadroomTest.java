/*
 * Table of Mc3GcHeadroom.headroomFor cases: the non-G1 row is relaxed even with reserve 10 and
 * IHOP 45, while G1 needs a reserve of at least 25, adaptive IHOP off and IHOP at most 35; each
 * failing row sits just past one limit.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class Mc3GcHeadroomTest {
    @ParameterizedTest
    @CsvSource({
        "false, 10, true, 45, true",
        "true, 25, false, 35, true",
        "true, 24, false, 30, false",
        "true, 25, true, 30, false",
        "true, 25, false, 36, false"})
    void onlyG1IsJudgedAndItNeedsTheReserveFixedIhopAndAnEarlyMarkingStart(boolean g1, long reserve, boolean adaptive,
            long ihop, boolean relaxed) {
        assertEquals(relaxed, Mc3GcHeadroom.headroomFor(g1, reserve, adaptive, ihop));
    }
}
