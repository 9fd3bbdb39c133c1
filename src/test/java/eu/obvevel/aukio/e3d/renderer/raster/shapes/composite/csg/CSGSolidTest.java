/*
 * Exercises constructive solid geometry on cubes. Each test turns SolidPolygonCube composites into
 * CSGSolid, combines them by intersect, subtract or union, and turns the result back with
 * toCompositeShape before inspecting its SolidPolygon faces. Intersection is checked by bounds on
 * every vertex, self-subtraction by an empty result, and union of separate cubes by comparing a
 * canonical text of each face, which ignores face order and starting corner but still counts
 * duplicates.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static eu.obvevel.aukio.e3d.geometry.Point3D.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CSGSolidTest {

    /**
     * The bounds asserted below treat size as half the edge: a size-10 cube centred at 5 spans
     * -5..15.
     */
    private static CSGSolid cube(final Point3D center, final double size) {
        return CSGSolid.fromCompositeShape(new SolidPolygonCube(center, size, Color.RED));
    }

    @Test
    void intersectionOfOverlappingCubesLiesInsideBoth() {
        final AbstractCompositeShape result = cube(point(0, 0, 0), 10).intersect(cube(point(5, 5, 5), 10))
                .toCompositeShape();

        // Without this an empty result would pass the vertex loop trivially.
        assertFalse(result.getSubShapesRegistry().isEmpty());
        for (final SubShape subShape : result.getSubShapesRegistry()) {
            for (final Vertex vertex : ((SolidPolygon) subShape.getShape()).vertices) {
                final Point3D p = vertex.coordinate;
                // Inside the first cube (-10..10) and the second (-5..15) on every axis.
                for (final double c : new double[]{p.x, p.y, p.z}) {
                    // -10..10 and -5..15 overlap in -5..10 on each axis; 1e-9 absorbs
                    // floating-point rounding.
                    assertTrue(c >= -5 - 1e-9 && c <= 10 + 1e-9, "vertex outside a cube: " + p);
                }
            }
        }
    }

    @Test
    void cubeMinusItselfLeavesNothing() {
        assertTrue(cube(point(0, 0, 0), 10).subtract(cube(point(0, 0, 0), 10))
                .toCompositeShape().getSubShapesRegistry().isEmpty());
    }

    @Test
    void unionOfDisjointCubesKeepsEveryFace() {
        final SolidPolygonCube first = new SolidPolygonCube(point(0, 0, 0), 10, Color.RED);
        // Centres 50 apart with half-size 10 leave a gap, so no face should be cut; distinct
        // colours keep the two cubes' faces apart in the comparison.
        final SolidPolygonCube second = new SolidPolygonCube(point(50, 0, 0), 10, Color.BLUE);
        final AbstractCompositeShape union = CSGSolid.fromCompositeShape(first)
                .union(CSGSolid.fromCompositeShape(second)).toCompositeShape();

        final List<String> expected = faces(first);
        expected.addAll(faces(second));
        final List<String> actual = faces(union);
        // Sets ignore order, and the size check then catches a duplicated or lost face that the
        // sets would hide.
        assertEquals(new TreeSet<>(expected), new TreeSet<>(actual));
        assertEquals(expected.size(), actual.size());
    }

    /**
     * Each face as its colour and its corners in winding order, starting at the smallest corner
     * text, so that the same face compares equal whichever corner it starts at.
     */
    private static List<String> faces(final AbstractCompositeShape shape) {
        final List<String> faces = new ArrayList<>();
        for (final SubShape subShape : shape.getSubShapesRegistry()) {
            final SolidPolygon face = (SolidPolygon) subShape.getShape();
            final List<String> corners = new ArrayList<>();
            for (final Vertex vertex : face.vertices) {
                final Point3D p = vertex.coordinate;
                // Adding 0.0 turns -0.0 into 0.0, so both print as 0.000; three decimals hide tiny
                // rounding differences.
                corners.add(String.format("(%.3f %.3f %.3f)", p.x + 0.0, p.y + 0.0, p.z + 0.0));
            }
            int start = 0;
            // Picks the smallest corner text as start; for corners b, a, c the start is 1 and the
            // text reads a, c, b, keeping the winding.
            for (int i = 1; i < corners.size(); i++) if (corners.get(i).compareTo(corners.get(start)) < 0) start = i;
            // The colour prefix keeps two same-shaped faces of different colour distinct.
            final StringBuilder text = new StringBuilder(face.getColor().toInt() + ":");
            for (int i = 0; i < corners.size(); i++) text.append(corners.get((start + i) % corners.size()));
            faces.add(text.toString());
        }
        return faces;
    }
}
