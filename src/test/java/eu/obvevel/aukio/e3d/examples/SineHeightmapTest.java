package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SineHeightmapTest {

    /**
     * Heights of every triangle corner of a surface, in order.
     */
    private static List<Double> heights(final AbstractCompositeShape surface) {
        final List<Double> heights = new ArrayList<>();
        for (final SubShape triangle : surface.getSubShapesRegistry())
            for (final Vertex corner : ((AbstractCoordinateShape) triangle.getShape()).vertices)
                heights.add(corner.coordinate.y);
        return heights;
    }

    /**
     * Each frame lifts and lowers the points of both surfaces anew, so the waves move with time;
     * the floor stays within the wave's 60 units of y = 300, below the sphere, and the ceiling
     * within 60 units of y = -300, above it.
     */
    @Test
    void bothSurfacesWobbleAroundTheirOwnLevelAndMoveFromFrameToFrame() {
        final ShapeCollection shapes = new ShapeCollection();
        final FrameListener waves = SineHeightmap.buildScene(shapes, new LightingManager(), new Camera());
        // The surfaces are the plain composites; the sphere and the light marker are subclasses.
        final List<AbstractCompositeShape> surfaces = shapes.getShapes().stream()
                .filter(shape -> shape.getClass() == AbstractCompositeShape.class)
                .map(AbstractCompositeShape.class::cast).toList();
        assertEquals(2, surfaces.size());

        assertTrue(waves.onFrame(null, 100));
        final List<List<Double>> before = surfaces.stream().map(SineHeightmapTest::heights).toList();
        assertTrue(waves.onFrame(null, 100));

        for (int i = 0; i < 2; i++) {
            final double level = i == 0 ? 300 : -300;
            final List<Double> after = heights(surfaces.get(i));
            assertTrue(!after.equals(before.get(i)), "surface " + i + " stands still");
            for (final double y : after) assertTrue(Math.abs(y - level) <= 60, "surface " + i + " at y " + y);
            final double low = after.stream().mapToDouble(Double::doubleValue).min().orElseThrow();
            final double high = after.stream().mapToDouble(Double::doubleValue).max().orElseThrow();
            assertTrue(high - low > 60, "surface " + i + " is flat");
        }
    }
}
