/*
 * Checks that three angles turned into a quaternion and back come out the same within 1e-9.
 */
package eu.obvevel.aukio.e3d.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * Quaternion angle conversions.
 */
class QuaternionTest {

    @Test
    void toAnglesGivesBackTheAnglesOfFromAngles() {
        final double[] angles = {2.5, 1.1, -2.9};
        assertArrayEquals(angles, Quaternion.fromAngles(angles[0], angles[1], angles[2]).toAngles(), 1e-9);
    }
}
