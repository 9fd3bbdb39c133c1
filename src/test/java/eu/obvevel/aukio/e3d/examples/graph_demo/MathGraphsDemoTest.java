package eu.obvevel.aukio.e3d.examples.graph_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.Line;
import org.junit.jupiter.api.Test;

import java.util.function.DoubleUnaryOperator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MathGraphsDemoTest {

    /**
     * Sin, cos and tan curves of short segments, each on its own plane 300 units behind the
     * previous one: 80 world units per unit, y negated (world Y points down). The tangent stays
     * within ±3 units, so it is cut at its poles.
     */
    @Test
    void sinCosAndTanCurvesFollowTheirFunctionsOnPlanesOneBehindTheOther() {
        final ShapeCollection shapes = new ShapeCollection();
        MathGraphsDemo.buildScene(shapes, new Camera());
        final DoubleUnaryOperator[] functions = {Math::sin, Math::cos, Math::tan};
        final int[] segments = new int[3];

        for (final AbstractShape shape : shapes.getShapes()) {
            if (!(shape instanceof Line line)) continue;
            // The axes run along the whole graph or straight up; segments go a short step right.
            final double step = line.vertices.get(1).coordinate.x - line.vertices.get(0).coordinate.x;
            if (step <= 0 || step > 10) continue;
            final int curve = (int) Math.round(line.vertices.get(0).coordinate.z / 300);
            segments[curve]++;
            for (final Vertex end : line.vertices) {
                assertEquals(-functions[curve].applyAsDouble(end.coordinate.x / 80) * 80, end.coordinate.y, 1e-6);
                assertEquals(300 * curve, end.coordinate.z, 1e-9);
                assertTrue(Math.abs(end.coordinate.y) < 3 * 80, "beyond the graph: " + end.coordinate);
            }
        }
        assertEquals(400, segments[0]);
        assertEquals(400, segments[1]);
        assertTrue(segments[2] > 300 && segments[2] < 400, "tan segments: " + segments[2]);
    }
}
