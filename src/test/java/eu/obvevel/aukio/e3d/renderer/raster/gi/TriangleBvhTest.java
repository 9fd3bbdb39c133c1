package eu.obvevel.aukio.e3d.renderer.raster.gi;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriangleBvhTest {

    /** A 20 x 20 triangle in the plane z = {@code z}, around x = {@code x}. */
    private static TriangleBvh.Entry triangle(final float x, final float z) {
        final TriangleBvh.Entry entry = new TriangleBvh.Entry(null, 0);
        final float[] v = {x - 10, -10, z, x + 10, -10, z, x, 10, z};
        System.arraycopy(v, 0, entry.v, 0, 9);
        entry.minX = x - 10;
        entry.maxX = x + 10;
        entry.minY = -10;
        entry.maxY = 10;
        entry.minZ = z;
        entry.maxZ = z;
        entry.centroidX = x;
        entry.centroidY = -10f / 3;
        entry.centroidZ = z;
        return entry;
    }

    @Test
    void nearestHitsTheFirstTriangleAndOccludedSeesTheBlocker() {
        final List<TriangleBvh.Entry> entries = new ArrayList<>();
        // A row of ten triangles along x, and behind the one at x = 0 two more along z.
        for (int i = 0; i < 10; i++) {
            entries.add(triangle(i * 50, 100));
        }
        final TriangleBvh.Entry blocker = triangle(0, 40);
        final TriangleBvh.Entry far = triangle(0, 200);
        entries.add(far);
        entries.add(blocker);
        final TriangleBvh bvh = new TriangleBvh(entries);

        final TriangleBvh.Hit hit = new TriangleBvh.Hit();
        assertTrue(bvh.nearest(0, 0, 0, 0, 0, 1, hit));
        assertSame(blocker, hit.entry);
        assertEquals(40, hit.pointZ, 1e-9);
        // From behind, the nearest is the far triangle: triangles count from both sides.
        assertTrue(bvh.nearest(0, 0, 300, 0, 0, -1, hit));
        assertSame(far, hit.entry);
        assertTrue(bvh.nearest(150, 0, 0, 0, 0, 1, hit));
        assertSame(entries.get(3), hit.entry);
        assertFalse(bvh.nearest(0, 0, 0, 0, 0, -1, hit));

        assertTrue(bvh.occluded(0, 0, 0, 0, 0, 1, 60));
        assertFalse(bvh.occluded(0, 0, 0, 0, 0, 1, 30));
        // Between two triangles of the row, nothing blocks.
        assertFalse(bvh.occluded(25, 0, 0, 0, 0, 1, 1000));
    }
}
