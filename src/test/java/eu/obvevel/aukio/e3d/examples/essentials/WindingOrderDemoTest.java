package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.headless.PixelAssertions;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindingOrderDemoTest {

    @Test
    void theTriangleFacingTheCameraIsDrawnAndItsMirrorWoundTwinCulled() {
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        final Camera camera = new Camera();
        WindingOrderDemo.buildScene(shapes, lighting, camera);
        final int color = WindingOrderDemo.TRIANGLE_COLOR.toInt();

        // From the demo's camera the front-facing triangle is on the left. From behind, turned
        // round, the twin shows its front and is on the left of the screen.
        for (final String pose : new String[]{Snapshot.poseString(camera), "0, 0, 800, " + Math.PI + ", 0, 0"}) {
            final BufferedImage image = Snapshot.render(shapes, lighting, pose, 640, 480);
            assertTrue(PixelAssertions.countColor(image.getSubimage(0, 0, 320, 480), color) > 5000, pose);
            assertEquals(0, PixelAssertions.countColor(image.getSubimage(320, 0, 320, 480), color), pose);
        }
    }
}
