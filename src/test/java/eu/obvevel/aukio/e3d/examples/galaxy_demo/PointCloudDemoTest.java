package eu.obvevel.aukio.e3d.examples.galaxy_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PointCloudDemoTest {

    /**
     * The 10,000 stars lie along three spiral arms: in a ring around the core, counted in 10°
     * sectors, they crowd into three runs of sectors with nearly empty sectors between them,
     * where a uniform ring would fill every sector alike.
     */
    @Test
    void starsInARingClusterIntoThreeArmsWithGapsBetween() {
        final List<SubShape> stars = PointCloudDemo.buildGalaxy(new Random(1)).getSubShapesRegistry();
        assertEquals(10_000, stars.size());

        final int[] sectors = new int[36];
        int inRing = 0;
        for (final SubShape star : stars) {
            final Point3D p = ((GlowingPoint) star.getShape()).vertices.get(0).coordinate;
            final double distance = Math.hypot(p.x, p.z);
            if (distance < 750 || distance > 850) continue;
            inRing++;
            sectors[(int) ((Math.atan2(p.z, p.x) + Math.PI) / (2 * Math.PI) * 36) % 36]++;
        }
        // A sector with under a quarter of the average count is a gap; count the arms as the
        // places where a gap ends.
        final double gap = inRing / 36.0 / 4;
        int arms = 0;
        for (int i = 0; i < 36; i++)
            if (sectors[i] >= gap && sectors[(i + 35) % 36] < gap) arms++;
        assertEquals(3, arms, Arrays.toString(sectors));
    }
}
