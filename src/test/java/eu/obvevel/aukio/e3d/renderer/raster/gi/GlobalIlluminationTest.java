/*
 * Bakes lightmaps for a closed box lit by one point light near its ceiling, with a small cube
 * hanging between light and floor, waits for the illumination run to converge, then reads the
 * shown lightmap texel under two floor points. The shadowed point must be under half as bright as
 * its mirror on the open side. The helpers build quads wound to face inward and find the floor
 * triangle whose XZ projection holds a point.
 */
package eu.obvevel.aukio.e3d.renderer.raster.gi;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightmappedCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalIlluminationTest {

    /**
     * One grey for walls and blocker, so brightness differences come from light rather than
     * colour.
     */
    private static final Color GREY = new Color(160, 160, 160);

    @Test
    void bakedShadowOfABlockerIsDarkerThanTheOpenFloor() throws InterruptedException {
        final LightmappedCompositeShape box = new LightmappedCompositeShape();
        box.setLightmappingEnabled(true);
        // At 5 units per texel, a 200-wide face spans 40 texels.
        box.setLightmapUnitsPerTexel(5);
        // A closed box 200 wide and 100 high, faces turned inward; Y points down.
        box.addShape(face(-100, 0, -100, 100, 0, -100, 100, 0, 100, -100, 0, 100));
        // The ceiling at y -100, wound the other way: (0, 0, 200) x (200, 0, 200) = (0, 40000, 0),
        // facing +Y, down toward the floor.
        box.addShape(face(-100, -100, -100, -100, -100, 100, 100, -100, 100, 100, -100, -100));
        box.addShape(face(-100, 0, -100, -100, -100, -100, 100, -100, -100, 100, 0, -100));
        box.addShape(face(-100, 0, 100, 100, 0, 100, 100, -100, 100, -100, -100, 100));
        box.addShape(face(-100, 0, -100, -100, 0, 100, -100, -100, 100, -100, -100, -100));
        box.addShape(face(100, 0, -100, 100, -100, -100, 100, -100, 100, 100, 0, 100));
        // A cube of size 15 centred at y -20, z 40, between the light at z 0 and the floor.
        final SolidPolygonCube blocker = new SolidPolygonCube(new Point3D(0, -20, 40), 15, GREY);
        blocker.setShadingEnabled(true);
        box.addShape(blocker);
        final ShapeCollection shapes = new ShapeCollection();
        shapes.addShape(box);
        final LightingManager lighting = new LightingManager();
        lighting.setAmbientLight(new Color(10, 10, 10));
        lighting.addLight(new LightSource(new Point3D(0, -90, 0), Color.WHITE, 3));

        // Baking goes on after start returns, so the loop polls isConverged every 100 ms for at
        // most 60 s.
        final GlobalIllumination gi = new GlobalIllumination(shapes, lighting, 2);
        gi.start();
        try {
            for (int i = 0; i < 600 && !gi.isConverged(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Stopping runs even when the wait is interrupted.
            gi.stop();
        }
        assertTrue(gi.isConverged());
        // The blocker's shadow falls on the floor at z 27..90; the open point mirrors it.
        final int shadowed = floorBrightness(shapes, 0, 75);
        final int open = floorBrightness(shapes, 0, -75);
        assertTrue(shadowed * 2 < open, "shadow " + shadowed + " vs open " + open);
    }

    /** A quad whose front face is (b - a) x (c - a). */
    private static SolidPolygon face(final double... c) {
        final SolidPolygon polygon = new SolidPolygon(new Point3D[]{
                new Point3D(c[0], c[1], c[2]), new Point3D(c[3], c[4], c[5]),
                new Point3D(c[6], c[7], c[8]), new Point3D(c[9], c[10], c[11])}, GREY);
        polygon.setShadingEnabled(true);
        return polygon;
    }

    /** Summed channels of the shown lightmap texel over the floor point (x, 0, z). */
    private static int floorBrightness(final ShapeCollection shapes, final double x,
                                       final double z) {
        // The cast to LightmappedShape below throws for any collected triangle that is not one,
        // failing the test.
        final List<AbstractCoordinateShape> triangles = new ArrayList<>();
        shapes.collectRenderTriangles(triangles);
        for (final AbstractCoordinateShape triangle : triangles) {
            final Lightmap lightmap = ((LightmappedShape) triangle).getLightmap();
            // normalY must be below -0.9, which keeps the upward-facing floor and drops the
            // ceiling and walls.
            if (lightmap.normalY > -0.9 || !contains(triangle, x, z)) {
                continue;
            }
            // texelAt turns the world point into an index into the shown texture's pixel array.
            final int pixel =
                    lightmap.shownTexture().primaryBitmap.pixels[lightmap.texelAt(x, 0, z)];
            // Adds red, green and blue, each 0..255, so the sum runs 0..765 and the alpha byte is
            // ignored.
            return (pixel >> 16 & 255) + (pixel >> 8 & 255) + (pixel & 255);
        }
        // assertNotNull(null) always fails, naming the point with no floor triangle; the return
        // below it is never reached.
        assertNotNull(null, "no floor triangle at " + x + ", " + z);
        return 0;
    }

    /** Whether the triangle's projection on the XZ plane holds the point. */
    private static boolean contains(final AbstractCoordinateShape triangle, final double x,
                                    final double z) {
        // Holds the first nonzero side met; 0 means no edge has decided yet.
        int sign = 0;
        for (int k = 0; k < 3; k++) {
            final Point3D a = triangle.vertices.get(k).coordinate;
            final Point3D b = triangle.vertices.get((k + 1) % 3).coordinate;
            // The 2D cross product of edge a to b with a to the point gives the point's side: for
            // edge (0, 0) to (1, 0) and point (0, 1), 1 times 1 minus 0 times 0 is 1.
            final double side = Math.signum((b.x - a.x) * (z - a.z) - (b.z - a.z) * (x - a.x));
            // A side opposite to an earlier one puts the point outside; comparing signs alone
            // works for either winding, and a 0 (point on an edge's line) never rejects.
            if (side != 0 && sign != 0 && side != sign) {
                return false;
            }
            if (side != 0) {
                sign = (int) side;
            }
        }
        // Every edge agreed or was touched, so the point is inside or on the border.
        return true;
    }
}
