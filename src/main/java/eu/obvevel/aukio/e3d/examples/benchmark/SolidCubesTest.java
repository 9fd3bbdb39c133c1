/*
 * Fills a 16×16×16 grid of 4096 unshaded solid cubes centered on the origin. Colors come from a
 * fixed-seed Random, so each setup builds the same scene, and teardown empties both the shape
 * collection and the local list.
 */
package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Baseline test — 4096 flat-colored transparent cubes without lighting.
 */
public class SolidCubesTest implements BenchmarkTest {

    private static final int GRID_SIZE = 16;
    private static final double SPACING = 80.0;
    private static final double CUBE_SIZE = 25.0;
    private static final long RANDOM_SEED = 42L;

    private final Random random = new Random(RANDOM_SEED);
    private final List<Object> cubes = new ArrayList<>();

    @Override
    public String getName() {
        return "Solid Cubes";
    }

    @Override
    public void setup(ShapeCollection shapes) {
        // Reseeding makes repeated setups on one instance pick identical colors.
        random.setSeed(RANDOM_SEED);
        // (16 − 1) × 80 / 2 = 600, so cube centers run from −600 to +600 in steps of 80.
        double offset = -((GRID_SIZE - 1) * SPACING) / 2.0;

        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int z = 0; z < GRID_SIZE; z++) {
                    double px = offset + x * SPACING;
                    double py = offset + y * SPACING;
                    double pz = offset + z * SPACING;

                    // Red and blue lie in 50..199 and green in 100..254, which tilts colors toward
                    // green; the fourth argument is 40 for every cube.
                    Color color = new Color(
                            50 + random.nextInt(150),
                            100 + random.nextInt(155),
                            50 + random.nextInt(150),
                            40);

                    SolidPolygonCube cube = new SolidPolygonCube(
                            new Point3D(px, py, pz), CUBE_SIZE, color);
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
