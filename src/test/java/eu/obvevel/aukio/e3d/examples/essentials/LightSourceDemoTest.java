/*
 * Renders the light-source demo from its own camera at 640x480 and checks the sphere's colour at
 * two fixed pixels. The pixel up-left of the centre must read as yellow and the pixel down-right
 * as blue.
 */
package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LightSourceDemoTest {

    @Test
    void theSphereIsYellowTowardTheYellowLightAndBlueTowardTheBlueOne() {
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        final Camera camera = new Camera();
        LightSourceDemo.buildScene(shapes, lighting, camera);
        final BufferedImage image = Snapshot.render(shapes, lighting, camera, 640, 480);

        // The sphere is centred on screen; sample up-left and down-right of its centre.
        final java.awt.Color yellowSide = new java.awt.Color(image.getRGB(320 - 40, 240 - 25));
        final java.awt.Color blueSide = new java.awt.Color(image.getRGB(320 + 40, 240 + 25));
        // Yellow means strong red and green with blue under half the red. For example, (200, 190,
        // 40) passes, while a white highlight fails.
        assertTrue(yellowSide.getRed() > 150 && yellowSide.getGreen() > 150
                && yellowSide.getBlue() < yellowSide.getRed() / 2, "yellow side: " + yellowSide);
        // Blue must exceed 150 with red under half of it, and green is not checked.
        assertTrue(blueSide.getBlue() > 150 && blueSide.getRed() < blueSide.getBlue() / 2,
                "blue side: " + blueSide);
    }
}
