/*
 * Checks the layout of the text-editor city demo. The test builds the scene, then pairs each roof
 * polygon with the four editor components at the same place in scene order. It checks each wall's
 * world-space corners against its roof's height and corners, and checks which way the wall faces
 * relative to the building's centre.
 */
package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.textEditorComponent.TextEditComponent;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextEditorDemo2Test {

    /**
     * Gives a key for comparing points by x and z alone. Rounding to three decimals lets a roof
     * corner and a transformed wall corner that differ only by floating-point noise usually give
     * the same string in a HashSet.
     */
    private static String xz(final Point3D point) {
        return String.format("%.3f %.3f", point.x, point.z);
    }

    /**
     * The city is nine buildings, each four editor walls and a roof. A building's walls stand on
     * the ground (y = 0), reach up to its roof, run between the roof's corners, one on each side,
     * and show their text outwards (a canvas is read from its -z side).
     */
    @Test
    void eachBuildingIsFourEditorWallsFromTheGroundToTheRoofFacingOut() {
        final ShapeCollection shapes = new ShapeCollection();
        TextEditorDemo2.buildScene(shapes, new LightingManager(), new Camera());
        final List<TextEditComponent> walls = shapes.getShapes().stream()
                .filter(TextEditComponent.class::isInstance).map(TextEditComponent.class::cast).toList();
        final List<SolidPolygon> roofs = shapes.getShapes().stream()
                .filter(SolidPolygon.class::isInstance).map(SolidPolygon.class::cast).toList();
        // There is one roof per building, so nine roofs mean nine buildings.
        assertEquals(9, roofs.size());
        assertEquals(4 * 9, walls.size());

        // Roof number i is matched with walls 4i to 4i+3, so the test relies on the scene adding
        // each building's walls in the same order as the roofs.
        for (int building = 0; building < 9; building++) {
            final List<Vertex> roof = roofs.get(building).vertices;
            final double roofY = roof.get(0).coordinate.y;
            final Set<String> roofCorners = new HashSet<>();
            final Point3D centre = new Point3D();
            for (final Vertex corner : roof) {
                roofCorners.add(xz(corner.coordinate));
                // Each corner is weighted by 0.25 because the average is taken over four roof
                // corners.
                centre.add(corner.coordinate.withMultiplied(0.25));
            }
            // World Y points down, so a roof above the ground has a negative y.
            assertTrue(roofY < 0, "roof below the ground");

            final Set<String> sides = new HashSet<>();
            for (final TextEditComponent wall : walls.subList(4 * building, 4 * building + 4)) {
                final Transform transform = wall.getTransform();
                for (final SubShape triangle : wall.getSubShapesRegistry())
                    for (final Vertex vertex : ((AbstractCoordinateShape) triangle.getShape()).vertices) {
                        // Wall vertices are stored in the wall's local frame, and its transform
                        // places them in world space.
                        final Point3D corner = transform.withTransformed(vertex.coordinate);
                        // Every wall corner must lie either on the ground (y = 0) or at the roof's
                        // height, within 1e-6.
                        assertTrue(Math.abs(corner.y) < 1e-6 || Math.abs(corner.y - roofY) < 1e-6, "y " + corner.y);
                        assertTrue(roofCorners.contains(xz(corner)), "off the roof's corners: " + corner);
                    }
                final Point3D middle = transform.getTranslation();
                // This is the world direction of the canvas's local -z side, the side its text is
                // read from.
                final Point3D front = transform.withTransformed(new Point3D(0, 0, -1)).withSubtracted(middle);
                // A positive dot product with the vector from the building's centre to the wall's
                // middle means the text faces outward. For example, a wall 100 units along +x from
                // the centre with front (1, 0, 0) gives 100.
                assertTrue(front.dot(middle.withSubtracted(centre)) > 0, "building " + building + " has a wall facing in");
                sides.add(xz(middle));
            }
            // Four distinct wall middles mean no two of the building's walls share a side.
            assertEquals(4, sides.size(), "two walls on one side of building " + building);
        }
    }
}
