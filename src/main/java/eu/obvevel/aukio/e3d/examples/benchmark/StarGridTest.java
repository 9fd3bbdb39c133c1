/*
 * Places 4096 glowing point sprites on a 16×16×16 grid centered on the origin. Each sprite takes
 * one color from a pool of 30 that is rebuilt on each setup. initializeColors and the placement
 * loop both reseed the shared Random to 42, so the pool and the per-star picks repeat across runs.
 */
package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Renderer-level test — 4096 glowing point sprites.
 */
public class StarGridTest implements BenchmarkTest {

    private static final int GRID_SIZE = 16;
    private static final double SPACING = 80.0;
    private static final double STAR_SIZE = 20.0;
    private static final int UNIQUE_COLORS_COUNT = 30;
    private static final long RANDOM_SEED = 42L;

    private final Random random = new Random(RANDOM_SEED);
    private final List<Object> stars = new ArrayList<>();
    private List<Color> colors;

    @Override
    public String getName() {
        return "Star Grid";
    }

    @Override
    public void setup(ShapeCollection shapes) {
        // The pool must exist before the loop draws indices into it.
        initializeColors();
        // Reseeding after the pool is built restarts the sequence, so the color picks reuse the
        // same stream of draws that built the pool.
        random.setSeed(RANDOM_SEED);
        // (16 − 1) × 80 / 2 = 600, so star centers run from −600 to +600 in steps of 80.
        double offset = -((GRID_SIZE - 1) * SPACING) / 2.0;

        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int z = 0; z < GRID_SIZE; z++) {
                    double px = offset + x * SPACING;
                    double py = offset + y * SPACING;
                    double pz = offset + z * SPACING;

                    // nextInt(30) returns 0..29, which is always a valid pool index.
                    Color color = colors.get(random.nextInt(colors.size()));
                    GlowingPoint star = new GlowingPoint(
                            new Point3D(px, py, pz), STAR_SIZE, color);
                    shapes.addShape(star);
                    stars.add(star);
                }
            }
        }
    }

    @Override
    public void teardown(ShapeCollection shapes) {
        shapes.clear();
        stars.clear();
    }

    private void initializeColors() {
        colors = new ArrayList<>();
        random.setSeed(RANDOM_SEED);
        // Each of the first three components is nextDouble() + 0.5, in [0.5, 1.5), and the fourth
        // is 255.0.
        for (int i = 0; i < UNIQUE_COLORS_COUNT; i++) {
            colors.add(new Color(
                    random.nextDouble() + 0.5D,
                    random.nextDouble() + 0.5D,
                    random.nextDouble() + 0.5D,
                    255.0));
        }
    }
}
