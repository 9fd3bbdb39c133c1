package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class RenderAggregatorTest {

    @Test
    void shapeCrossingTheNearPlaneIsBinnedIntoEveryTile() {
        // A shape with a vertex behind the near plane gets unbounded screen bounds.
        final var line = new LineAppearance(1, Color.WHITE).getLine(new Point3D(), new Point3D());
        line.setSlotScreenState(0, 10, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
        final RenderAggregator aggregator = new RenderAggregator();
        aggregator.queueShapeForRendering(line);

        aggregator.binForTiles(2, 2, 0, 100, 100, null);

        assertArrayEquals(new int[]{1, 1, 1, 1}, aggregator.getBinSizes());
    }
}
