package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MinimalExampleTest {

    /**
     * The demo's camera sees one red box: every painted pixel is a shade of pure red, and the
     * three faces turned to the camera each take a shade of their own.
     */
    @Test
    void theSceneIsOneRedBoxShowingThreeFaces() {
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        final Camera camera = new Camera();
        MinimalExample.buildScene(shapes, lighting, camera);
        final BufferedImage image = Snapshot.render(shapes, lighting, camera, 640, 480);

        final Map<Integer, Integer> pixelsPerShade = new HashMap<>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                final int rgb = image.getRGB(x, y) & 0xFFFFFF;
                if (rgb != 0) {
                    assertEquals(0, rgb & 0xFFFF, String.format("not red at %d,%d: %06X", x, y, rgb));
                    pixelsPerShade.merge(rgb, 1, Integer::sum);
                }
            }
        assertEquals(3, pixelsPerShade.values().stream().filter(count -> count > 1000).count(),
                pixelsPerShade.toString());
    }
}
