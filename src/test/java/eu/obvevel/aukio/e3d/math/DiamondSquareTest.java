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
        assertEquals(17, DiamondSquare.generateMap(17, 0, 1, 1L)[16].length);
        for (final int size : new int[]{-1, 0, 1, 2, 4, 16, 66}) {
            assertThrows(IllegalArgumentException.class,
                    () -> DiamondSquare.generateMap(size, 0, 1, 1L), "size " + size);
        }
    }

    @Test
    void heightsSpanExactlyTheRequestedRange() {
        final DoubleSummaryStatistics stats = Arrays.stream(
                DiamondSquare.generateMap(33, -10, 50, 42L))
                .flatMapToDouble(Arrays::stream).summaryStatistics();
        assertEquals(-10, stats.getMin(), 1e-9);
        assertEquals(50, stats.getMax(), 1e-9);
    }
}
