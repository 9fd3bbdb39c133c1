/*
 * Checks that a stack holding a parent and then a child maps a point exactly as applying the child
 * and then the parent in turn does; rotations, offsets and unequal scales make the order matter.
 */
package eu.obvevel.aukio.e3d.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.obvevel.aukio.e3d.geometry.Point3D;

import org.junit.jupiter.api.Test;

/**
 * TransformStack composition against Transform applied one by one.
 */
class TransformStackTest {

    @Test
    void stackedTransformsApplyChildFirstThenParent() {
        final Transform parent = Transform.fromAngles(10, -20, 30, 0.4, -0.3, 0.2).setScale(2);
        final Transform child = Transform.fromAngles(-5, 7, 1, -1.1, 0.5, 0.9).setScale(0.5);
        final TransformStack stack = new TransformStack();
        stack.addTransform(parent);
        stack.addTransform(child);

        final Point3D expected = new Point3D(3, -4, 6);
        // transform changes the point in place, so expected gathers both steps.
        child.transform(expected);
        parent.transform(expected);
        final Point3D actual = new Point3D();
        stack.transform(new Point3D(3, -4, 6), actual);

        assertEquals(expected.x, actual.x, 1e-9);
        assertEquals(expected.y, actual.y, 1e-9);
        assertEquals(expected.z, actual.z, 1e-9);
    }
}
