/*
 * Builds 4096 TexturedCubes on a 16×16×16 grid centered on the origin, all sharing a pool of 20
 * generated textures. setup first builds the pool, then fills one texture index per grid cell. It
 * then walks the grid in the same order as the index array, so cell n gets texture
 * cubeTextureIndices[n]. The index array is filled after reseeding to 42, so the cube-to-texture
 * mapping repeats on every setup.
 */
package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import eu.obvevel.aukio.e3d.renderer.raster.texture.TextureGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Texture stress test — 4096 textured cubes with 20 glowing-border textures.
 * Each cube gets a randomly assigned texture from the pool.
 */
public class TexturedCubesTest implements BenchmarkTest {

    private static final int GRID_SIZE = 16;
    private static final double SPACING = 80.0;
    private static final double CUBE_SIZE = 25.0;
    private static final int TEXTURE_COUNT = 20;
    private static final long RANDOM_SEED = 42L;

    private final Random random = new Random(RANDOM_SEED);
    private final List<Object> cubes = new ArrayList<>();
    private Texture[] textures;
    /**
     * Holds one entry per cube, each 0..19, indexed in the placement loop's x, y, z order.
     */
    private int[] cubeTextureIndices;

    @Override
    public String getName() {
        return "Textured Cubes";
    }

    @Override
    public void setup(ShapeCollection shapes) {
        initializeTextures();
        initializeCubeTextureIndices();

        // (16 − 1) × 80 / 2 = 600, so cube centers run from −600 to +600 in steps of 80.
        double offset = -((GRID_SIZE - 1) * SPACING) / 2.0;
        // Since z varies fastest, idx equals x × 256 + y × 16 + z; for example, cell (1, 2, 3)
        // reads entry 291.
        int idx = 0;

        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int z = 0; z < GRID_SIZE; z++) {
                    double px = offset + x * SPACING;
                    double py = offset + y * SPACING;
                    double pz = offset + z * SPACING;

                    Texture tex = textures[cubeTextureIndices[idx]];
                    TexturedCube cube = new TexturedCube(
                            new Point3D(px, py, pz), CUBE_SIZE, tex);
                    shapes.addShape(cube);
                    cubes.add(cube);
                    idx++;
                }
            }
        }
    }

    @Override
    public void teardown(ShapeCollection shapes) {
        shapes.clear();
        cubes.clear();
    }

    private void initializeTextures() {
        textures = new Texture[TEXTURE_COUNT];
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            // Each channel is 50 + nextInt(200), which lies in 50..249.
            Color color = new Color(
                    50 + random.nextInt(200),
                    50 + random.nextInt(200),
                    50 + random.nextInt(200));
            // The first argument, 64, is the same value as the 0..64 UV span that TexturedCube
            // gives each face.
            textures[i] = TextureGenerator.glowingBorder(64, color, 6, 120, true, 2);
        }
    }

    private void initializeCubeTextureIndices() {
        random.setSeed(RANDOM_SEED);
        // 16³ = 4096 entries, one per cube.
        cubeTextureIndices = new int[GRID_SIZE * GRID_SIZE * GRID_SIZE];
        for (int i = 0; i < cubeTextureIndices.length; i++) {
            cubeTextureIndices[i] = random.nextInt(TEXTURE_COUNT);
        }
    }
}
