package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CoordinateSystemDemoTest {

    /**
     * Centre of the pixels of exactly this colour: {x, y, count}.
     */
    private static double[] centre(final BufferedImage image, final int rgb) {
        double x = 0, y = 0, count = 0;
        for (int py = 0; py < image.getHeight(); py++)
            for (int px = 0; px < image.getWidth(); px++)
                if ((image.getRGB(px, py) & 0xFFFFFF) == rgb) {
                    x += px;
                    y += py;
                    count++;
                }
        return new double[]{x / count, y / count, count};
    }

    /**
     * Each axis is bright on its positive side and dim (a third) on its negative one. From the
     * demo's camera, above and in front of the origin: X red runs right, Y green runs down (world
     * Y points down) and Z blue runs away, up the screen.
     */
    @Test
    void eachAxisHasItsColourAndRunsInItsDirection() {
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        final Camera camera = new Camera();
        CoordinateSystemDemo.buildScene(shapes, lighting, camera);
        final BufferedImage image = Snapshot.render(shapes, lighting, camera, 640, 480);

        final double[] x = centre(image, 0xFF0000), minusX = centre(image, 0x550000);
        final double[] y = centre(image, 0x00FF00), minusY = centre(image, 0x005500);
        final double[] z = centre(image, 0x0000FF), minusZ = centre(image, 0x000055);
        for (final double[] axis : new double[][]{x, minusX, y, minusY, z, minusZ})
            assertTrue(axis[2] > 50, "an axis colour is missing");
        assertTrue(x[0] > minusX[0] + 100, "X does not run right");
        assertTrue(y[1] > minusY[1] + 100, "Y does not run down");
        assertTrue(z[1] < minusZ[1] - 100, "Z does not run away");
    }
}
