/*
 * Builds a sphere of radius 50 around an off-origin centre and checks every face's winding. A
 * normal taken from each face's first three corners must point away from the centre, so a face
 * wound the other way fails with its first corner reported.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import org.junit.jupiter.api.Test;

import java.util.List;

import static eu.obvevel.aukio.e3d.geometry.Point3D.point;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolidPolygonSphereTest {

    @Test
    void everyFaceIsWoundToFaceOutward() {
        final Point3D center = point(10, -20, 30);
        final List<SubShape> faces = new SolidPolygonSphere(center, 50, 12, Color.RED).getSubShapesRegistry();

        assertTrue(faces.size() > 0);
        for (final SubShape subShape : faces) {
            final SolidPolygon face = (SolidPolygon) subShape.getShape();
            final Point3D a = face.vertices.get(0).coordinate;
            final Point3D b = face.vertices.get(1).coordinate;
            final Point3D c = face.vertices.get(2).coordinate;
            // (b-a)×(c-a) follows corner order, so a positive dot with a-centre means the normal
            // points outward.
            final Point3D normal = b.withSubtracted(a).cross(c.withSubtracted(a));
            assertTrue(normal.dot(a.withSubtracted(center)) > 0, "face turned inward at " + a);
        }
    }
}
