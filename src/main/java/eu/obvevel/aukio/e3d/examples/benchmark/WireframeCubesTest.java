/*
 * Populates a 16×16×16 grid centered on the origin with 4096 wireframe boxes. Each box is built
 * from two opposite corners and its own LineAppearance with a randomly drawn color. The Random is
 * reseeded to 42 in setup, so every run gets the same colors; teardown empties the shape
 * collection and the local list.
 */
package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.WireframeBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Edge rendering test — 4096 semi-transparent wireframe boxes.
 */
public class WireframeCubesTest implements BenchmarkTest {

    private static final int GRID_SIZE = 16;
    private static final double SPACING = 80.0;
    private static final double CUBE_SIZE = 25.0;
    private static final long RANDOM_SEED = 42L;

    private final Random random = new Random(RANDOM_SEED);
    private final List<Object> cubes = new ArrayList<>();

    @Override
    public String getName() {
        return "Wireframe Cubes";
    }

    @Override
    public void setup(ShapeCollection shapes) {
        random.setSeed(RANDOM_SEED);
        // (16 − 1) × 80 / 2 = 600, so box centers run from −600 to +600 in steps of 80.
        double offset = -((GRID_SIZE - 1) * SPACING) / 2.0;

        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int z = 0; z < GRID_SIZE; z++) {
                    double px = offset + x * SPACING;
                    double py = offset + y * SPACING;
                    double pz = offset + z * SPACING;

                    // Each of the first three components is 100 + nextInt(155), which lies in
                    // 100..254; the fourth argument is 50 for all boxes.
                    Color color = new Color(
                            100 + random.nextInt(155),
                            100 + random.nextInt(155),
                            100 + random.nextInt(155),
                            50);
                    // Each box needs a separate appearance because each has its own color.
                    LineAppearance appearance = new LineAppearance(5.5, color);

                    Point3D center = new Point3D(px, py, pz);
                    // Each corner sits CUBE_SIZE from the center along every axis, so each edge is
                    // 50 long. The first box, centered at (−600, −600, −600), spans −625 to −575
                    // on each axis.
                    Point3D p1 = new Point3D(center.x - CUBE_SIZE,
                            center.y - CUBE_SIZE, center.z - CUBE_SIZE);
                    Point3D p2 = new Point3D(center.x + CUBE_SIZE,
                            center.y + CUBE_SIZE, center.z + CUBE_SIZE);

                    WireframeBox cube = new WireframeBox(p1, p2, appearance);
                    shapes.addShape(cube);
                    cubes.add(cube);
                }
            }
        }
    }

    @Override
    public void teardown(ShapeCollection shapes) {
        shapes.clear();
        cubes.clear();
    }
}
