package eu.obvevel.aukio.e3d.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * Quaternion angle conversions.
 */
class QuaternionTest {

    @Test
    void toAnglesGivesBackTheAnglesOfFromAngles() {
        final double[][] cases = {{0.3, 0, 0}, {0, -0.7, 0}, {0, 0, 1.2},
                {2.5, 1.1, -2.9}, {-1.9, -0.4, 0.6}};
        for (final double[] angles : cases) {
            assertArrayEquals(angles,
                    Quaternion.fromAngles(angles[0], angles[1], angles[2]).toAngles(), 1e-9);
        }
    }
}
