/*
 * Checks that the composite switches what it hands to rendering when lightmapping is toggled. With
 * it off, collectRenderTriangles yields the added polygons unchanged; with it on, a shaded quad is
 * replaced by lightmapped triangles while an unshaded one passes through; turning it off again
 * restores the originals. The quad helper builds 100-by-100 squares at a given depth, and the
 * triangles helper gathers one collection pass into a new list.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.gi.LightmappedShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LightmappedCompositeShapeTest {

    private static SolidPolygon quad(final double z, final boolean shaded) {
        final SolidPolygon polygon = new SolidPolygon(new Point3D[]{new Point3D(0, 0, z),
                new Point3D(100, 0, z), new Point3D(100, 100, z), new Point3D(0, 100, z)},
                Color.WHITE);
        polygon.setShadingEnabled(shaded);
        return polygon;
    }

    private static List<AbstractCoordinateShape> triangles(final LightmappedCompositeShape shape) {
        final List<AbstractCoordinateShape> out = new ArrayList<>();
        shape.collectRenderTriangles(out);
        return out;
    }

    @Test
    void lightmappingTurnsShadedPolygonsIntoLightmappedTrianglesAndBack() {
        final LightmappedCompositeShape shape = new LightmappedCompositeShape();
        final SolidPolygon shaded = quad(0, true);
        final SolidPolygon unshaded = quad(50, false);
        shape.addShape(shaded);
        shape.addShape(unshaded);
        assertEquals(List.of(shaded, unshaded), triangles(shape));

        shape.setLightmappingEnabled(true);
        final List<AbstractCoordinateShape> lit = triangles(shape);
        // The shaded quad becomes two triangles that own their lightmaps; the unshaded one stays.
        assertEquals(3, lit.size());
        for (int i = 0; i < 2; i++) {
            // Identity, not equality: each triangle's lightmap must name that very triangle as its
            // owner.
            assertSame(lit.get(i), ((LightmappedShape) lit.get(i)).getLightmap().owner);
        }
        // The shaded quad's two triangles come first and the unshaded quad last, the order in
        // which the shapes were added.
        assertSame(unshaded, lit.get(2));

        shape.setLightmappingEnabled(false);
        assertEquals(List.of(shaded, unshaded), triangles(shape));
    }
}
