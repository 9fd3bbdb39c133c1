/*
 * Builds terrain from a 5 by 5 heightmap at 10 units per cell and checks every triangle. Each
 * vertex's y must match the negated height at the grid point its x and z map back to, and each
 * normal must point up, which is negative y.
 */
package eu.obvevel.aukio.e3d.examples.terrain_demo;

import eu.obvevel.aukio.e3d.math.DiamondSquare;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TerrainDemoTest {

    @Test
    void meshFollowsTheHeightmapAndFacesUp() {
        final double[][] heights = DiamondSquare.generateMap(5, 0, 100, 3);
        final var terrain = TerrainDemo.buildTerrain(heights, 10);
        // Four cells a side, two triangles each.
        assertEquals(4 * 4 * 2, terrain.getSubShapesRegistry().size());
        for (final SubShape subShape : terrain.getSubShapesRegistry()) {
            final SolidPolygon triangle = (SolidPolygon) subShape.getShape();
            for (final var vertex : triangle.vertices) {
                // Grid x and z from the centred position; the height is up, so y = -height.
                final int x = (int) Math.round(vertex.coordinate.x / 10 + 2);
                final int z = (int) Math.round(vertex.coordinate.z / 10 + 2);
                assertEquals(-heights[z][x], vertex.coordinate.y, 1e-9);
            }
            assertTrue(triangle.getNormal().y < 0, "triangle faces down");
        }
    }
}
