/*
 * Checks ray casts into an octree with one or two set voxels: a hit reports the voxel's colour,
 * the entry point on its near face and that face's normal; rays passing beside a voxel or pointing
 * away get null; of two voxels on one line, the first one met is returned from either end.
 */
package eu.obvevel.aukio.e3d.renderer.octree;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class OctreeTest {

    @Test
    void rayAimedAtSetVoxelHitsItsNearFace() {
        final Octree octree = new Octree(4);
        // The voxel spans 5..6 in x, 9..10 in y and 12..13 in z, so a ray at y 9.5, z 12.5 runs
        // through its middle.
        octree.setVoxel(5, 9, 12, Color.RED);

        // From outside the volume along -X, into the voxel's +X face.
        final RayHit hit = octree.castRay(new Point3D(20, 9.5, 12.5), new Point3D(-1, 0, 0));

        assertSame(Color.RED, hit.color);
        // Travelling along -X, the ray meets the face at x 6 first, and that face's normal points
        // back along +X.
        assertEquals(6, hit.position.x, 1e-9);
        assertEquals(1, hit.normal.x);
        assertEquals(0, hit.normal.y);
    }

    @Test
    void rayThroughEmptyRegionMisses() {
        final Octree octree = new Octree(4);
        octree.setVoxel(5, 9, 12, Color.RED);

        // Starts outside the volume at x -1 and slants through empty cells without meeting the
        // voxel.
        assertNull(octree.castRay(new Point3D(-1, 2.5, 2.5), new Point3D(1, 0.1, 0.2)));
        // Aimed past the voxel, and pointing away from it.
        assertNull(octree.castRay(new Point3D(20, 9.5, 13.5), new Point3D(-1, 0, 0)));
        // Starts within the voxel's x and y span but at z 11, below its 12..13 range, and heads
        // further down z.
        assertNull(octree.castRay(new Point3D(5.5, 9.5, 11), new Point3D(0, 0, -1)));
    }

    @Test
    void firstOfTwoVoxelsOnRayIsHit() {
        final Octree octree = new Octree(4);
        octree.setVoxel(2, 3, 14, Color.GREEN);
        octree.setVoxel(13, 12, 1, Color.BLUE);
        final Point3D green = new Point3D(2.5, 3.5, 14.5);
        final Point3D blue = new Point3D(13.5, 12.5, 1.5);

        // Both ways along the same line, from beyond each end.
        final Point3D direction = blue.withSubtracted(green);
        assertSame(Color.GREEN, octree.castRay(green.withAdded(direction.withMultiplied(-0.1)), direction).color);
        assertSame(Color.BLUE, octree.castRay(blue.withAdded(direction.withMultiplied(0.1)), direction.withNegated()).color);
    }
}
