package eu.obvevel.aukio.e3d.math;

import java.util.Random;

/**
 * Generates terrain heightmaps using the Diamond-Square algorithm.
 * <p>
 * Produces fractal terrain by recursively dividing a grid and offsetting midpoints
 * with random values scaled by a roughness factor. Grid size must be 2^n + 1.
 */
public final class DiamondSquare {

    private static final double DEFAULT_ROUGHNESS = 0.6;

    private DiamondSquare() {
    }

    /**
     * Generates a heightmap with the given parameters.
     *
     * @param gridSize Grid dimension (must be 2^n + 1, e.g., 17, 33, 65)
     * @param min      Minimum height value in output range
     * @param max      Maximum height value in output range
     * @param seed     Random seed for reproducibility
     * @return 2D height array indexed [y][x]
     * @throws IllegalArgumentException if gridSize is not 2^n + 1
     */
    public static double[][] generateMap(int gridSize, double min, double max, long seed) {
        return generateMap(gridSize, min, max, DEFAULT_ROUGHNESS, seed);
    }

    /**
     * Generates a heightmap with the given parameters and custom roughness.
     *
     * @param gridSize  Grid dimension (must be 2^n + 1)
     * @param min       Minimum height value in output range
     * @param max       Maximum height value in output range
     * @param roughness Roughness factor (0-1); higher = more detail, lower = smoother
     * @param seed      Random seed for reproducibility
     * @return 2D height array indexed [y][x]
     * @throws IllegalArgumentException if gridSize is not 2^n + 1
     */
    public static double[][] generateMap(int gridSize, double min, double max,
                                          double roughness, long seed) {
        if (!isValidGridSize(gridSize)) {
            throw new IllegalArgumentException(
                    "Grid size must be 2^n + 1 (e.g., 65, 129, 257)");
        }

        // The same seed always gives the same map. Any change to the order of the nextDouble
        // calls, including loop order, changes the output for a given seed.
        Random random = new Random(seed);
        double[][] map = new double[gridSize][gridSize];

        // Initialize corners with random values
        map[0][0] = random.nextDouble();
        map[0][gridSize - 1] = random.nextDouble();
        map[gridSize - 1][0] = random.nextDouble();
        map[gridSize - 1][gridSize - 1] = random.nextDouble();

        // Iteratively subdivide grid
        int stepSize = gridSize - 1;
        double currentScale = roughness;

        // Each pass fills the centres and edge midpoints of every stepSize cell, then halves the
        // step. For gridSize 5 and roughness 0.6: step 4 uses scale 0.6, step 2 uses 0.36, and the
        // loop ends at step 1 with every cell set.
        while (stepSize > 1) {
            int halfStep = stepSize / 2;

            // Diamond step: center points
            for (int y = 0; y < gridSize - 1; y += stepSize) {
                for (int x = 0; x < gridSize - 1; x += stepSize) {
                    double avg = (map[y][x] + map[y][x + stepSize]
                            + map[y + stepSize][x] + map[y + stepSize][x + stepSize]) / 4.0;
                    map[y + halfStep][x + halfStep] = avg + (random.nextDouble() - 0.5) * currentScale;
                }
            }

            // Square step: edge midpoints
            for (int y = 0; y < gridSize; y += stepSize) {
                for (int x = 0; x < gridSize; x += stepSize) {
                    // Each midpoint averages the two cell corners on its edge and the diamond
                    // centres on either side of it, two at an inner edge and one on the border.
                    if (x + halfStep < gridSize) {
                        double avg = map[y][x] + map[y][x + stepSize];
                        int terms = 2;
                        if (y + halfStep < gridSize) { avg += map[y + halfStep][x + halfStep]; terms++; }
                        if (y - halfStep >= 0) { avg += map[y - halfStep][x + halfStep]; terms++; }
                        map[y][x + halfStep] = avg / terms + (random.nextDouble() - 0.5) * currentScale;
                    }
                    if (y + halfStep < gridSize) {
                        double avg = map[y][x] + map[y + stepSize][x];
                        int terms = 2;
                        if (x + halfStep < gridSize) { avg += map[y + halfStep][x + halfStep]; terms++; }
                        if (x - halfStep >= 0) { avg += map[y + halfStep][x - halfStep]; terms++; }
                        map[y + halfStep][x] = avg / terms + (random.nextDouble() - 0.5) * currentScale;
                    }
                }
            }

            stepSize = halfStep;
            currentScale *= roughness;
        }

        // The raw heights drift outside [0,1) through the random offsets, so only their shape
        // matters. The final range comes from normalize.
        normalize(map, min, max);
        return map;
    }

    /**
     * Normalizes the map to the specified range, correcting any drift.
     */
    private static void normalize(double[][] map, double min, double max) {
        double actualMin = Double.MAX_VALUE;
        double actualMax = Double.MIN_VALUE;

        for (double[] row : map) {
            for (double value : row) {
                if (value < actualMin) actualMin = value;
                if (value > actualMax) actualMax = value;
            }
        }

        double range = actualMax - actualMin;
        double targetRange = max - min;

        // A flat map would divide by zero below, so it is filled with min instead.
        if (range == 0) {
            // All values are the same - set to minimum of target range
            for (int y = 0; y < map.length; y++) {
                for (int x = 0; x < map[y].length; x++) {
                    map[y][x] = min;
                }
            }
            return;
        }

        // Linear map from [actualMin, actualMax] onto [min, max]. With actual 0.2..0.8 and target
        // 0..100, 0.5 becomes 50. If min > max the map is inverted.
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                map[y][x] = min + ((map[y][x] - actualMin) / range) * targetRange;
            }
        }
    }

    /**
     * Checks if the given size is valid (2^n + 1).
     *
     * @param size Grid size to check
     * @return true if size is of form 2^n + 1, false otherwise
     */
    public static boolean isValidGridSize(int size) {
        // Sizes below 3 are rejected, including 2 (where size - 1 is 1), zero and negative sizes.
        // For 65, 64 & 63 == 0 passes; for 66, 65 & 64 != 0 fails.
        if (size < 3) return false;
        int value = size - 1;
        return (value & (value - 1)) == 0;
    }
}
