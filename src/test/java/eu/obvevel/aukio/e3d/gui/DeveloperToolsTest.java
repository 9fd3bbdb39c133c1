/*
 * Renders one grey textured triangle into an 80 by 60 context and counts pure yellow pixels, once
 * with polygon borders off and once with them on. The same DeveloperTools instance is reused, so
 * flipping its flag between the two renders is the only change.
 */
package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.headless.PixelAssertions;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The developer tools' polygon borders outline textured triangles in yellow while turned on.
 */
class DeveloperToolsTest {

    /**
     * Renders the scene from the origin with zero angles into a fresh context on each call, so no
     * pixels from an earlier render are counted. Returns how many pixels have the colour 0xFFFF00.
     */
    private static long yellowPixels(final ShapeCollection scene, final DeveloperTools tools) {
        final RenderingContext context = new RenderingContext(80, 60, 1);
        context.developerTools = tools;
        Snapshot.renderInto(scene, Snapshot.cameraFromPose("0, 0, 0, 0, 0, 0"), context, 0);
        return PixelAssertions.countColor(context.getImage(), 0xFFFF00);
    }

    @Test
    void polygonBordersOutlineATexturedTriangleOnlyWhileTurnedOn() {
        final Texture grey = new Texture(1, 1, 1);
        // A 1 by 1 texture filled with opaque mid-grey, so no textured pixel can count as yellow.
        Arrays.fill(grey.primaryBitmap.pixels, 0xFF808080);
        final ShapeCollection scene = new ShapeCollection();
        scene.addShape(new TexturedTriangle(
                new Vertex(new Point3D(-50, 40, 100), new Point2D(0, 0)),
                new Vertex(new Point3D(50, 40, 100), new Point2D(1, 0)),
                new Vertex(new Point3D(0, -40, 100), new Point2D(0, 1)), grey));
        final DeveloperTools tools = new DeveloperTools();

        assertEquals(0, yellowPixels(scene, tools));
        tools.showPolygonBorders = true;
        assertTrue(yellowPixels(scene, tools) > 0, "no border drawn");
    }
}
