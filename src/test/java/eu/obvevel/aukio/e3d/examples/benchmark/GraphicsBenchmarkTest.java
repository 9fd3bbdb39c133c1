package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.headless.PixelAssertions;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A benchmark test's scene is rendered frame after frame for a measured while, and its teardown
 * leaves the scene empty for the next test.
 */
class GraphicsBenchmarkTest {

    @Test
    void solidCubesRenderFramesForAWhileAndTeardownEmptiesTheScene() {
        final BenchmarkTest test = new SolidCubesTest();
        final ShapeCollection shapes = new ShapeCollection();
        test.setup(shapes);
        // The benchmark's camera, in front of the grid of cubes.
        final Camera camera = Snapshot.cameraFromPose("0, 0, -1100, 0, 0, 0");
        final RenderingContext context = new RenderingContext(160, 120, 1);
        context.lightingManager = new LightingManager();

        long frames = 0;
        for (final long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; frames++) {
            Snapshot.renderInto(shapes, camera, context, 0);
        }
        assertTrue(frames > 0);
        assertTrue(PixelAssertions.unpaintedFraction(context.getImage(), 0) < 0.5,
                "the cubes are missing");

        test.teardown(shapes);
        Snapshot.renderInto(shapes, camera, context, 0);
        assertEquals(1.0, PixelAssertions.unpaintedFraction(context.getImage(), 0));
    }
}
