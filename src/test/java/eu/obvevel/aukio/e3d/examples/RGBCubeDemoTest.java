package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RGBCubeDemoTest {

    private static int centreSeenFrom(final ShapeCollection shapes, final String pose) {
        return Snapshot.render(shapes, new LightingManager(), pose, 80, 60).getRGB(40, 30) & 0xFFFFFF;
    }

    /**
     * Seen from just in front of a corner plate of the demo's grid, the plate's colour follows
     * its place: red at the last step along X, green along Y, blue along Z (seen from behind).
     */
    @Test
    void plateColourFollowsItsGridPosition() {
        final ShapeCollection shapes = new ShapeCollection();
        RGBCubeDemo.buildScene(shapes);
        // The first and last grid steps lie 270 units from the centre on each axis.
        assertEquals(0xFF0000, centreSeenFrom(shapes, "270, -270, -370, 0, 0, 0"));
        assertEquals(0x00FF00, centreSeenFrom(shapes, "-270, 270, -370, 0, 0, 0"));
        assertEquals(0x0000FF, centreSeenFrom(shapes, "-270, -270, 370, 3.14159, 0, 0"));
    }
}
