/*
 * Checks the heightmap generator: the grid size must be two to the power n plus one, the heights
 * are rescaled so they reach the given minimum and maximum exactly, and with zero roughness the
 * extremes fall on the four corners.
 */
package eu.obvevel.aukio.e3d.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.DoubleSummaryStatistics;

import org.junit.jupiter.api.Test;

/**
 * DiamondSquare heightmaps: the 2^n + 1 grid rule and the output range.
 */
class DiamondSquareTest {

    @Test
    void acceptsOnlyGridSizesOfTwoToTheNPlusOne() {
        // 17 is 2^4 + 1; the map has 17 rows and row 16, the last, holds 17 heights.
        assertEquals(17, DiamondSquare.generateMap(17, 0, 1, 1L)[16].length);
        // 2 equals 2^0 + 1 and is still refused, as is 66, which is one more than 65 = 2^6 + 1.
        for (final int size : new int[]{-1, 0, 1, 2, 4, 16, 66}) {
            assertThrows(IllegalArgumentException.class,
                    () -> DiamondSquare.generateMap(size, 0, 1, 1L), "size " + size);
        }
    }

    @Test
    void heightsSpanExactlyTheRequestedRange() {
        // Flattens all 33 by 33 heights into one stream to read the smallest and largest.
        final DoubleSummaryStatistics stats = Arrays.stream(
                DiamondSquare.generateMap(33, -10, 50, 42L))
                .flatMapToDouble(Arrays::stream).summaryStatistics();
        assertEquals(-10, stats.getMin(), 1e-9);
        assertEquals(50, stats.getMax(), 1e-9);
    }

    @Test
    void withoutRoughnessEveryHeightLiesBetweenTheCorners() {
        // Every point then averages its neighbours, so the lowest and highest points are corners.
        final double[][] map = DiamondSquare.generateMap(33, 0, 100, 0.0, 2L);
        final DoubleSummaryStatistics corners = Arrays.stream(
                new double[]{map[0][0], map[0][32], map[32][0], map[32][32]}).summaryStatistics();
        assertEquals(0, corners.getMin(), 1e-9);
        assertEquals(100, corners.getMax(), 1e-9);
    }
}
