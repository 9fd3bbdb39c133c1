package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;

/**
 * One scene of the graphics benchmark: built before it is measured and removed after.
 */
public interface BenchmarkTest {

    String getName();

    void setup(ShapeCollection shapes);

    void teardown(ShapeCollection shapes);

    /**
     * Called after {@link #setup} with the panel the test runs in; for tests that add lights or
     * frame listeners.
     */
    default void setViewPanel(ViewPanel viewPanel) {
    }
}
