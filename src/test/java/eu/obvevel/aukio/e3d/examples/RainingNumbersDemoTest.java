package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RainingNumbersDemoTest {

    /**
     * The digits fall (y grows, world Y points down); one that passes the floor at y = 800
     * starts again at the top, y = -800, so none ever leaves the space between.
     */
    @Test
    void digitsFallAndThoseBelowTheFloorStartAgainAtTheTop() {
        final ShapeCollection shapes = new ShapeCollection();
        final FrameListener rain = RainingNumbersDemo.buildScene(shapes, new Camera());
        final List<TextCanvas> digits = shapes.getShapes().stream()
                .filter(TextCanvas.class::isInstance).map(TextCanvas.class::cast).toList();
        final double[] previous = digits.stream().mapToDouble(d -> d.getTransform().getTranslation().y).toArray();
        final boolean[] cameBack = new boolean[digits.size()];

        // Even the slowest digit, 0.2 units a millisecond, falls 2000 units in 20 frames of 500 ms:
        // more than the 1600 from the top to the floor.
        for (int frame = 0; frame < 20; frame++) {
            assertTrue(rain.onFrame(null, 500));
            for (int i = 0; i < digits.size(); i++) {
                final double y = digits.get(i).getTransform().getTranslation().y;
                assertTrue(y <= 800, "digit " + i + " below the floor at y " + y);
                if (y < previous[i]) {
                    assertEquals(-800, y, 1e-9, "digit " + i + " came back elsewhere than the top");
                    cameBack[i] = true;
                }
                previous[i] = y;
            }
        }
        for (int i = 0; i < digits.size(); i++) assertTrue(cameBack[i], "digit " + i + " never came back");
    }
}
