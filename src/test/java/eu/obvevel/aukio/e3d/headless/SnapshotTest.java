/*
 * Checks headless rendering and its text helpers: depth decides which of two cubes shows at the
 * image centre whatever order they were added in, pose strings survive a parse-and-print round
 * trip and are refused unless they hold exactly six values, and the scene dump reports shape and
 * light counts.
 */
package eu.obvevel.aukio.e3d.headless;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotTest {

    /**
     * Six zero values in the pose string format; the test shapes are placed along +Z.
     */
    private static final String FRONT = "0, 0, 0, 0, 0, 0";

    private static BufferedImage render(final ShapeCollection scene, final LightingManager lighting) {
        return Snapshot.render(scene, lighting, FRONT, 80, 60);
    }

    private static int centre(final BufferedImage image) {
        // Samples the middle pixel of the 80 by 60 image and drops the alpha byte, so results
        // compare as 0xRRGGBB.
        return image.getRGB(40, 30) & 0xFFFFFF;
    }

    @Test
    void nearerOpaqueShapeWinsWhateverTheOrder() {
        // Both add orders run, so a pass cannot come from later shapes simply being drawn over
        // earlier ones.
        for (final boolean nearFirst : new boolean[]{true, false}) {
            final ShapeCollection scene = new ShapeCollection();
            final SolidPolygonCube near = new SolidPolygonCube(new Point3D(0, 0, 200), 20, Color.GREEN);
            final SolidPolygonCube far = new SolidPolygonCube(new Point3D(0, 0, 400), 100, Color.BLUE);
            scene.addShape(nearFirst ? near : far);
            scene.addShape(nearFirst ? far : near);
            // The small green cube at z 200 must cover the centre ahead of the larger blue one at
            // z 400.
            assertEquals(0x00FF00, centre(render(scene, new LightingManager())));
        }
    }

    @Test
    void poseStringsRoundTripAndNeedSixValues() {
        final String pose = "855.83, -174.40, -31.46, 1.58, -0.02, 0.30";
        // Every value has two decimals, so printing the parsed camera must give back the very same
        // string.
        assertEquals(pose, Snapshot.poseString(Snapshot.cameraFromPose(pose)));
        assertThrows(IllegalArgumentException.class, () -> Snapshot.cameraFromPose("1, 2, 3, 4, 5"));
        // Six numbers are not enough on their own: a trailing comma still makes the string
        // invalid.
        assertThrows(IllegalArgumentException.class, () -> Snapshot.cameraFromPose("1, 2, 3, 0.4, 0.5, 0.6,"));
    }

    @Test
    void sceneDumpCountsShapesAndLights() {
        final ShapeCollection scene = new ShapeCollection();
        scene.addShape(new SolidPolygonCube(new Point3D(0, 0, 300), 50, Color.RED));
        scene.addShape(new SolidPolygonCube(new Point3D(0, 0, 600), 50, Color.RED));
        final LightingManager lighting = new LightingManager();
        lighting.addLight(new LightSource(new Point3D(0, 0, 0), Color.WHITE, 1));
        // The last two arguments are null here; only the count lines are checked.
        final String dump = SceneDump.dump(scene, lighting, null, null);
        assertTrue(dump.contains("shapes: 2 top-level"), dump);
        // The space after the 1 keeps a count such as 10 from matching.
        assertTrue(dump.contains("lights: 1 "), dump);
    }
}
