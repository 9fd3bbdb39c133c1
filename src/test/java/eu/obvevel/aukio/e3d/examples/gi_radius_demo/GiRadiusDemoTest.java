package eu.obvevel.aukio.e3d.examples.gi_radius_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.gi.GlobalIllumination;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lightmaps only inside the bubble around the camera: the district's triangles within the coarse
 * lightmap radius get one as the bake starts, those beyond keep their centroid light.
 */
class GiRadiusDemoTest {

    /** The demo's coarse lightmap radius. */
    private static final double RADIUS = 8000;

    private final ViewPanel viewPanel = new ViewPanel();

    @AfterEach
    void stopPanel() {
        viewPanel.stop();
    }

    @Test
    void triangleHasALightmapExactlyWhenItLiesWithinTheRadiusOfTheCamera()
            throws InterruptedException {
        // As main does it, without the window.
        GiRadiusDemo.buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(),
                viewPanel.getCamera());
        final GlobalIllumination gi =
                viewPanel.enableGlobalIllumination(2, GiRadiusDemo::configure);
        // The first snapshot attaches the lightmaps; the bake itself is not waited for.
        for (int i = 0; i < 200 && gi.getStatus().entries == 0; i++) {
            Thread.sleep(50);
        }
        viewPanel.stop();

        final Point3D camera = viewPanel.getCamera().getTransform().getTranslation();
        final List<TriangleMeshBlock> blocks = new ArrayList<>();
        viewPanel.getRootShapeCollection().collectMeshBlocks(blocks);
        final double[] v = new double[9];
        int inside = 0;
        int outside = 0;
        for (final TriangleMeshBlock block : blocks) {
            for (int tri = 0; tri < block.triCount(); tri++) {
                block.triangleWorld(tri, v);
                final double distance = camera.getDistanceTo(new Point3D((v[0] + v[3] + v[6]) / 3,
                        (v[1] + v[4] + v[7]) / 3, (v[2] + v[5] + v[8]) / 3));
                if (Math.abs(distance - RADIUS) < 1) {
                    continue;
                }
                final boolean within = distance < RADIUS;
                assertEquals(within, block.lightmapAt(tri) != null,
                        "triangle " + distance + " from the camera");
                if (within) inside++;
                else outside++;
            }
        }
        assertTrue(inside > 0 && outside > 0, inside + " inside, " + outside + " outside");
    }
}
