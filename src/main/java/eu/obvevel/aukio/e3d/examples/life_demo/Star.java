/*
 * A glowing point marker whose colour is drawn at random from a palette of 30 colours built once
 * at class load. A single Random seeded with 42 produces both the palette and each star's pick, so
 * the same order of Star creation gives the same colours on every run.
 */
package eu.obvevel.aukio.e3d.examples.life_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class Star extends GlowingPoint {
    public static final int STAR_SIZE = 10;

    public static final int UNIQUE_STARS_COUNT = 30;

    private static final Random RANDOM = new Random(42);
    private static final List<Color> uniqueStarColors = new ArrayList<>();

    static {
        for (int i = 0; i < UNIQUE_STARS_COUNT; i++) {
            // Each colour channel is nextDouble() + 0.5, which lies in [0.5, 1.5), and the fourth
            // argument is 255.0.
            uniqueStarColors.add(new Color(
                    RANDOM.nextDouble() + 0.5,
                    RANDOM.nextDouble() + 0.5,
                    RANDOM.nextDouble() + 0.5,
                    255.0));
        }
    }

    public Star(Point3D location) {
        // Each new star draws the next index from the shared Random.
        super(location, STAR_SIZE, uniqueStarColors.get(RANDOM.nextInt(uniqueStarColors.size())));
    }
}
