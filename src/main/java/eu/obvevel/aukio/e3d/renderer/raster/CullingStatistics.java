package eu.obvevel.aukio.e3d.renderer.raster;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-frame counts of the shapes that the frustum test kept and culled.
 */
public class CullingStatistics {

    public final AtomicInteger shapesTested = new AtomicInteger();
    public final AtomicInteger shapesCulled = new AtomicInteger();

    public void reset() {
        shapesTested.set(0);
        shapesCulled.set(0);
    }

    @Override
    public String toString() {
        return "culled " + shapesCulled.get() + " of " + shapesTested.get();
    }
}
