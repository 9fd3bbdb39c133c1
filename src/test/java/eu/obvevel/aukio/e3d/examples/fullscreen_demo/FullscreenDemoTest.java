/*
 * Drives the fullscreen demo's warp listener for ten frames. It checks that the glowing points
 * move and, by wrapping, stay within 0 to 5000 units ahead of a camera placed at z 1000. The star
 * list is taken once, and its vertices are read live after the frames.
 */
package eu.obvevel.aukio.e3d.examples.fullscreen_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FullscreenDemoTest {

    @Test
    void starsStreamPastTheCameraAndStartAgainAheadOfIt() {
        final ShapeCollection shapes = new ShapeCollection();
        final Camera camera = new Camera();
        camera.getTransform().getTranslation().z = 1000;
        final FrameListener warp = FullscreenDemo.buildScene(shapes, camera);
        final List<GlowingPoint> stars = shapes.getShapes().stream()
                .filter(GlowingPoint.class::isInstance).map(GlowingPoint.class::cast).toList();
        // The first star's depth before any frame, compared after the loop to show that the
        // listener moves the stars at all.
        final double firstZ = stars.get(0).vertices.get(0).coordinate.z;

        // Ten frames of 400 ms carry every star 10 000 units, twice the depth of the field.
        for (int frame = 0; frame < 10; frame++) assertTrue(warp.onFrame(null, 400));

        assertTrue(stars.get(0).vertices.get(0).coordinate.z != firstZ, "the stars stand still");
        for (final GlowingPoint star : stars) {
            final double z = star.vertices.get(0).coordinate.z;
            assertTrue(z >= 1000 && z <= 6000, "star left the field ahead of the camera: z " + z);
        }
    }
}
