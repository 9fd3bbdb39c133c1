package eu.obvevel.aukio.e3d.examples.gi_radius_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.gi.GlobalIllumination;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static eu.obvevel.aukio.e3d.geometry.Point3D.point;

/**
 * A district of towers, 48 000 units across, for the radius bubble of the global illumination.
 *
 * <p>Every cell of the street grid is one lean {@link TriangleMeshBlock}: the cell's ground and a
 * box-shaped tower on it, textured. A distant sun lights the district. The bake gives every
 * triangle its centroid light, but lightmaps (which carry the towers' shadows) only to triangles
 * near the camera: coarse ones within {@link #STAGE3_RADIUS}, fine ones within
 * {@link #STAGE4_RADIUS}. Walk with the arrow keys and the lightmaps follow the camera.
 */
public class GiRadiusDemo {

    /** Cells per side of the street grid. */
    private static final int CELLS = 32;

    /** Cell size: {@link #CELLS} cells span the district's 48 000 units. */
    private static final double CELL = 1500;

    /** The district spans -HALF..HALF along X and Z. */
    private static final double HALF = CELLS * CELL / 2;

    /** Width of the street margin on each side of a cell's plot. */
    private static final double STREET = 200;

    /** Centroid bounces within this distance of the camera. */
    private static final double STAGE2_RADIUS = 16000;

    /** Coarse lightmaps within this distance of the camera. */
    private static final double STAGE3_RADIUS = 8000;

    /** Fine lightmaps within this distance of the camera. */
    private static final double STAGE4_RADIUS = 4000;

    /** Lightmap texel size of fine lightmaps; coarse ones are four times larger by default. */
    private static final double UNITS_PER_TEXEL = 20;

    /** A facade texture tile is this many world units square: one storey. */
    private static final double FACADE_TILE = 160;

    /** Facade texture size in texels. */
    private static final int FACADE_TEXELS = 32;

    /** Ground texture size in texels; it covers one cell. */
    private static final int GROUND_TEXELS = 64;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("GI Radius Bubble");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        // Radii are set before the bake starts, so its first pass already limits the lightmaps.
        viewPanel.enableGlobalIllumination(2, GiRadiusDemo::configure);
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Limits lightmaps to the bubble around the camera and sets their texel size.
     */
    public static void configure(GlobalIllumination globalIllumination) {
        globalIllumination.setRadiusOverrides(STAGE2_RADIUS, STAGE3_RADIUS, STAGE4_RADIUS);
        globalIllumination.setMeshUnitsPerTexelOverride(UNITS_PER_TEXEL);
    }

    /**
     * Builds the district, the sun and the ambient and sky light, and places the camera high
     * over a street south of the centre, looking down along it: near the camera the ground shows
     * the towers' shadows, farther off each triangle has one shade.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the sun
     * @param camera   camera to place
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, -3000, -6000, 0, -0.5, 0);
        lighting.setAmbientLight(new Color(40, 40, 50));
        // Bounce rays that leave the district pick up this sky light.
        lighting.setSkyColor(new Color(90, 110, 150));

        // A sun so far off that its light hardly fades across the district: at this distance the
        // attenuation 1 / (1 + 0.0001 d^2) is undone by the intensity, so a surface facing it
        // gets about its full colour.
        Point3D sun = point(-200000, -300000, -150000);
        double distance = sun.getVectorLength();
        lighting.addLight(new LightSource(sun, new Color(255, 240, 210), 1.5 * (1 + 0.0001 * distance * distance)));

        Texture[] facades = {
                facadeTexture(new Color(170, 165, 155), new Color(40, 55, 75)),
                facadeTexture(new Color(190, 160, 120), new Color(50, 50, 60)),
                facadeTexture(new Color(110, 130, 150), new Color(30, 45, 70)),
                facadeTexture(new Color(150, 90, 70), new Color(45, 45, 50))};
        Texture roof = plainTexture(new Color(80, 80, 85));
        Texture ground = groundTexture();

        var random = new Random(42);
        for (int i = 0; i < CELLS; i++) {
            for (int j = 0; j < CELLS; j++) {
                shapes.addShape(cellBlock(-HALF + i * CELL, -HALF + j * CELL, random,
                        facades[random.nextInt(facades.length)], roof, ground));
            }
        }
    }

    /**
     * One cell as a mesh block: its ground (street margin and plot in one texture) and a tower
     * on the plot. Towers are taller towards the district's centre.
     *
     * @param x0 the cell's smaller X
     * @param z0 the cell's smaller Z
     */
    private static TriangleMeshBlock cellBlock(double x0, double z0, Random random,
                                               Texture facade, Texture roof, Texture ground) {
        var mesh = new Mesh();
        // Ground: one texture over the whole cell, facing up (-Y).
        mesh.quad(point(x0, 0, z0), point(x0 + CELL, 0, z0), point(x0 + CELL, 0, z0 + CELL), point(x0, 0, z0 + CELL),
                ground, GROUND_TEXELS / CELL);

        // The tower stands on the plot, at least 100 units in from its edge.
        double plot = CELL - 2 * STREET;
        double width = plot * (0.45 + 0.4 * random.nextDouble());
        double depth = plot * (0.45 + 0.4 * random.nextDouble());
        double tx0 = x0 + STREET + 100 + random.nextDouble() * (plot - 200 - width);
        double tz0 = z0 + STREET + 100 + random.nextDouble() * (plot - 200 - depth);
        double tx1 = tx0 + width;
        double tz1 = tz0 + depth;
        // 1 at the centre, 0 at the corners of the district.
        double centrality = 1 - Math.hypot(x0 + CELL / 2, z0 + CELL / 2) / (HALF * Math.sqrt(2));
        // Whole storeys, so the facade texture ends with a full storey under the roof.
        int storeys = 4 + (int) (random.nextDouble() * 24 * centrality * centrality);
        double top = -storeys * FACADE_TILE;

        // Walls go round the footprint; each wall's bottom edge runs so that it faces outwards.
        Point3D[] corners = {point(tx0, 0, tz0), point(tx1, 0, tz0), point(tx1, 0, tz1), point(tx0, 0, tz1)};
        for (int k = 0; k < 4; k++) {
            Point3D from = corners[k];
            Point3D to = corners[(k + 1) % 4];
            mesh.quad(from, to, point(to.x, top, to.z), point(from.x, top, from.z),
                    facade, FACADE_TEXELS / FACADE_TILE);
        }
        mesh.quad(point(tx0, top, tz0), point(tx1, top, tz0), point(tx1, top, tz1), point(tx0, top, tz1),
                roof, FACADE_TEXELS / FACADE_TILE);
        return mesh.toBlock();
    }

    /**
     * Collects triangles in the columns a {@link TriangleMeshBlock} takes.
     */
    private static final class Mesh {
        final List<double[]> world = new ArrayList<>();
        final List<double[]> uv = new ArrayList<>();
        final List<Texture> textures = new ArrayList<>();

        /**
         * Adds a flat quad as two triangles. The corners go round so that (p1 - p0) x (p3 - p0)
         * points to the lit side; the texture runs from p0 along p1 (u) and along p3 (v), at
         * {@code texelsPerUnit}.
         */
        void quad(Point3D p0, Point3D p1, Point3D p2, Point3D p3, Texture texture, double texelsPerUnit) {
            double u = p1.getDistanceTo(p0) * texelsPerUnit;
            double v = p3.getDistanceTo(p0) * texelsPerUnit;
            triangle(p0, p1, p2, new double[]{0, 0, u, 0, u, v}, texture);
            triangle(p0, p2, p3, new double[]{0, 0, u, v, 0, v}, texture);
        }

        void triangle(Point3D a, Point3D b, Point3D c, double[] uvs, Texture texture) {
            world.add(new double[]{a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z});
            uv.add(uvs);
            textures.add(texture);
        }

        TriangleMeshBlock toBlock() {
            int count = textures.size();
            double[] worldColumn = new double[count * 9];
            double[] uvColumn = new double[count * 6];
            for (int tri = 0; tri < count; tri++) {
                System.arraycopy(world.get(tri), 0, worldColumn, tri * 9, 9);
                System.arraycopy(uv.get(tri), 0, uvColumn, tri * 6, 6);
            }
            return new TriangleMeshBlock(worldColumn, uvColumn, textures.toArray(new Texture[0]), true);
        }
    }

    // ---- Textures ----

    /**
     * One storey of facade, repeated over the walls: a band of windows over a band of wall. Bands
     * rather than single windows, since a lightmap, which replaces the texture near the camera,
     * holds only a few texels per storey.
     */
    private static Texture facadeTexture(Color wall, Color glass) {
        var texture = new Texture(FACADE_TEXELS, FACADE_TEXELS, 2);
        texture.wrap = true;
        int[] pixels = texture.primaryBitmap.pixels;
        for (int y = 0; y < FACADE_TEXELS; y++) {
            boolean window = y >= FACADE_TEXELS / 4 && y < FACADE_TEXELS * 3 / 4;
            for (int x = 0; x < FACADE_TEXELS; x++) {
                pixels[y * FACADE_TEXELS + x] = (window ? glass : wall).toInt();
            }
        }
        return texture;
    }

    private static Texture plainTexture(Color color) {
        var texture = new Texture(1, 1, 1);
        texture.wrap = true;
        texture.primaryBitmap.pixels[0] = color.toInt();
        return texture;
    }

    /**
     * One cell's ground: asphalt along the edges (half a street each, so neighbouring cells make
     * whole streets), a kerb line and a paved plot in the middle.
     */
    private static Texture groundTexture() {
        var texture = new Texture(GROUND_TEXELS, GROUND_TEXELS, 2);
        int[] pixels = texture.primaryBitmap.pixels;
        int street = (int) Math.round(STREET / CELL * GROUND_TEXELS);
        for (int y = 0; y < GROUND_TEXELS; y++) {
            for (int x = 0; x < GROUND_TEXELS; x++) {
                int edge = Math.min(Math.min(x, GROUND_TEXELS - 1 - x), Math.min(y, GROUND_TEXELS - 1 - y));
                Color color = edge < street ? new Color(60, 60, 65)
                        : edge == street ? new Color(200, 200, 190)
                        : new Color(150, 145, 135);
                pixels[y * GROUND_TEXELS + x] = color.toInt();
            }
        }
        return texture;
    }
}
