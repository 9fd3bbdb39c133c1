package eu.obvevel.aukio.e3d.examples.house_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightmappedCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;

/**
 * Self-contained House demo that showcases:
 * <ul>
 *   <li>Per-face brightness shading and backface culling on solid surfaces,
 *       driven by a configurable {@link LightingManager}.</li>
 *   <li>Static lightmapping via {@link LightmappedCompositeShape}.</li>
 *   <li>Global illumination enabled on the view panel.</li>
 *   <li>Lightmap bake quality: units-per-texel (lower = sharper/more expensive).</li>
 * </ul>
 *
 * The hall is built from grids of {@link SolidPolygon} quads oriented towards the
 * interior. Two vertical partitions (each with a doorway gap) split the hall into three
 * rooms. A handful of cubes inside act as furniture. Three point lights near the
 * ceiling light the rooms, one per room, while a dim green point light sits near the
 * floor in the middle room.
 */
public class HouseDemo {

    // ---- Geometry constants. Floor = y=0, ceiling = y=-WALL_HEIGHT. ----
    private static final double WALL_HEIGHT = 320.0;
    /**
     * Each partition's two faces sit half this distance either side of its centre, for example X =
     * 395 and 405 for the partition at 400.
     */
    private static final double PARTITION_THICKNESS = 10.0;
    private static final double DOOR_HALF_WIDTH = 100.0;
    private static final double DOOR_HEIGHT = 240.0;

    // Room bounds (X: horizontal, Z: depth).
    private static final double X_MIN = -1200.0;
    private static final double X_MAX = 1200.0;
    private static final double Z_MIN = -350.0;
    private static final double Z_MAX = 350.0;
    private static final double FLOOR_Y = 0.0;
    /**
     * Negative Y is up, so the ceiling at -320 lies above the floor at 0.
     */
    private static final double CEIL_Y = -WALL_HEIGHT;

    // Material colors.
    private static final Color WALL_COLOR = Color.hex("D8D0C0");     // Albedo ≈ 85 %, warm off-white paint
    private static final Color FLOOR_COLOR = Color.hex("989080");    // Albedo ≈ 60 %, gray-tan wood/concrete
    private static final Color CEILING_COLOR = Color.hex("E8E8E8");  // Albedo ≈ 91 %, near-white plaster

    // ---- Main entry ----

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("House Demo");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        ShapeCollection shapes = viewPanel.getRootShapeCollection();

        // Initial camera position and orientation.
        viewPanel.getCamera().getTransform().set(480.94, -130.17, 126.27, 1.81, -0.14, 0.0);

        // Visual baseline. The chosen ambient is the brightness of any surface that does
        // not receive light from anywhere — back faces, shadow sides, etc. A very dark gray
        // keeps unlit interiors dark.
        viewPanel.getLightingManager().setAmbientLight(Color.hex("181818"));

        // Static lightmapping.
        var house = new LightmappedCompositeShape();
        house.setLightmappingEnabled(true);
        house.setLightmapUnitsPerTexel(3.0);  // smaller = sharper edges, more compute

        // Walls and furniture go into one lightmapped shape, which is added to the scene only
        // after both are in.
        buildHouse(house);
        addFurniture(house);

        shapes.addShape(house);

        addLights(viewPanel.getLightingManager(), shapes);
        viewPanel.enableGlobalIllumination(4);
        viewPanel.repaintDuringNextViewUpdate();
    }

    // ---- Building the hall ----

    /**
     * Adds 6 envelope surfaces (floor, ceiling, 2 long walls, left end wall, right end wall)
     * plus 2 partition walls at X = -400 and X = +400. Each partition has a doorway at the
     * bottom centre of its faces.
     */
    public static void buildHouse(AbstractCompositeShape shapes) {
        // Floor: grid 24 along X × 7 along Z. Interior normal -Y (up into the room).
        addGridSurface(shapes,
                Point3D.point(X_MIN, FLOOR_Y, Z_MIN),
                Point3D.point(X_MAX - X_MIN, 0, 0),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                24, 7, FLOOR_COLOR,
                Point3D.point(0, -1, 0), false);

        // Ceiling: same grid as the floor, with interior normal +Y (down into the room).
        addGridSurface(shapes,
                Point3D.point(X_MIN, CEIL_Y, Z_MIN),
                Point3D.point(X_MAX - X_MIN, 0, 0),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                24, 7, CEILING_COLOR,
                Point3D.point(0, 1, 0), false);

        // South wall (Z = Z_MIN): Interior Normal +Z
        addGridSurface(shapes,
                Point3D.point(X_MIN, FLOOR_Y, Z_MIN),
                Point3D.point(X_MAX - X_MIN, 0, 0),
                Point3D.point(0, -WALL_HEIGHT, 0),
                24, 4, WALL_COLOR,
                Point3D.point(0, 0, 1), false);

        // North wall (Z = Z_MAX): Interior Normal -Z
        addGridSurface(shapes,
                Point3D.point(X_MIN, FLOOR_Y, Z_MAX),
                Point3D.point(X_MAX - X_MIN, 0, 0),
                Point3D.point(0, -WALL_HEIGHT, 0),
                24, 4, WALL_COLOR,
                Point3D.point(0, 0, -1), false);

        // Left end wall (X = X_MIN): Interior Normal +X
        addGridSurface(shapes,
                Point3D.point(X_MIN, FLOOR_Y, Z_MIN),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                Point3D.point(0, -WALL_HEIGHT, 0),
                7, 4, WALL_COLOR,
                Point3D.point(1, 0, 0), false);

        // Right end wall (X = X_MAX): Interior Normal -X
        addGridSurface(shapes,
                Point3D.point(X_MAX, FLOOR_Y, Z_MIN),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                Point3D.point(0, -WALL_HEIGHT, 0),
                7, 4, WALL_COLOR,
                Point3D.point(-1, 0, 0), false);

        // Two vertical partition walls perpendicular to X, dividing the hall into thirds.
        addPartition(shapes, -400.0);
        // Centres at -400 and 400 split the 2400-wide hall into three 800-wide rooms: -1200..-400,
        // -400..400 and 400..1200.
        addPartition(shapes, 400.0);
    }

    /**
     * Builds one vertical partition wall centered at the given X coordinate, with a doorway
     * gap at the bottom centre of each face.
     */
    private static void addPartition(AbstractCompositeShape shapes, double centerX) {
        var half = PARTITION_THICKNESS / 2.0;

        // Face towards smaller X. Interior normal -X.
        // Doorway cells at the bottom centre of the face are skipped.
        addGridSurface(shapes,
                Point3D.point(centerX - half, FLOOR_Y, Z_MIN),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                Point3D.point(0, -WALL_HEIGHT, 0),
                7, 4, WALL_COLOR,
                Point3D.point(-1, 0, 0), true);

        // Face towards larger X. Interior normal +X.
        addGridSurface(shapes,
                Point3D.point(centerX + half, FLOOR_Y, Z_MIN),
                Point3D.point(0, 0, Z_MAX - Z_MIN),
                Point3D.point(0, -WALL_HEIGHT, 0),
                7, 4, WALL_COLOR,
                Point3D.point(1, 0, 0), true);
    }

    /**
     * Generates a parametric grid of quads on a planar surface.
     *
     * @param corner      base corner of the surface
     * @param edgeU       edge vector along the U direction
     * @param edgeV       edge vector along the V direction
     * @param uSegs       number of quads along U
     * @param vSegs       number of quads along V
     * @param color       face color
     * @param inwardHint  the direction *into* the room from this surface (so that the
     *                    quad's vertex order is chosen the right way regardless of how
     *                    edgeU/edgeV were chosen)
     * @param skipDoorway if true, skips quads in the bottom-centre area (the doorway region)
     */
    private static void addGridSurface(
            AbstractCompositeShape shapes,
            Point3D corner, Point3D edgeU, Point3D edgeV,
            int uSegs, int vSegs, Color color,
            Point3D inwardHint, boolean skipDoorway) {

        // This is the parameter step per cell. With 0 segments the step is infinite, but the loops
        // below never run, so nothing is added.
        var du = 1.0 / uSegs;
        var dv = 1.0 / vSegs;
        // Edge lengths turn parameter steps into world units for the doorway test: a 700-long U
        // edge in 7 cells gives 100-unit cells.
        var uLen = Math.sqrt(edgeU.x * edgeU.x + edgeU.y * edgeU.y + edgeU.z * edgeU.z);
        var vLen = Math.sqrt(edgeV.x * edgeV.x + edgeV.y * edgeV.y + edgeV.z * edgeV.z);

        for (var i = 0; i < uSegs; i++) {
            for (var j = 0; j < vSegs; j++) {

                // Doorway: skip cells centred along U and starting below the door height.
                if (skipDoorway) {
                    // On a partition face U is 700 long in 7 cells, so cell centres are 50, 150,
                    // ..., 650 against a middle of 350. Only cell 3 is closer than
                    // DOOR_HALF_WIDTH; cell 2 is exactly 100 off and stays, so the opening is 100
                    // wide.
                    var cellCenterU = (i + 0.5) * du * uLen;
                    var cellBaseV = j * dv * vLen;
                    var inCenterU = Math.abs(cellCenterU - uLen / 2.0) < DOOR_HALF_WIDTH;
                    // V runs up from the floor corner in 80-unit cells with bases 0, 80, 160 and
                    // 240. The strict test removes the first three, so the opening is 240 high and
                    // the cell starting at 240 stays.
                    var belowDoor = cellBaseV < DOOR_HEIGHT;
                    if (inCenterU && belowDoor) {
                        continue;
                    }
                }

                // Shared corners of neighbouring cells come from identical u and v products, so
                // adjacent quads meet with no gaps.
                var p00 = lerp(corner, edgeU, edgeV, i * du, j * dv);
                var p10 = lerp(corner, edgeU, edgeV, (i + 1) * du, j * dv);
                var p11 = lerp(corner, edgeU, edgeV, (i + 1) * du, (j + 1) * dv);
                var p01 = lerp(corner, edgeU, edgeV, i * du, (j + 1) * dv);

                // Pick ordering based on the natural normal's direction relative to the room.
                // If natural normal dot inward > 0, use [p00,p10,p11,p01];
                // otherwise flip with [p00,p01,p11,p10].
                var eu = p10.withSubtracted(p00);
                var ev = p01.withSubtracted(p00);
                // Floor example: eu = (100, 0, 0) and ev = (0, 0, 100), so cross = (0, -10000,
                // 0). With hint (0, -1, 0) the dot is 10000 and the natural order is kept, while
                // the ceiling's hint (0, 1, 0) flips it.
                var natural = eu.cross(ev);

                Point3D[] verts;
                // A hint lying in the surface plane gives a dot of exactly 0 and takes the flipped
                // order.
                if (natural.dot(inwardHint) > 0) {
                    verts = new Point3D[]{p00, p10, p11, p01};
                } else {
                    verts = new Point3D[]{p00, p01, p11, p10};
                }

                var sp = new SolidPolygon(verts, color);
                // Per-face shading for solid surfaces.
                sp.setShadingEnabled(true);
                shapes.addShape(sp);
            }
        }
    }

    /**
     * Maps (u, v) to corner + u*edgeU + v*edgeV. Values of u and v in 0..1 cover the
     * parallelogram; values outside that range are not clamped.
     */
    private static Point3D lerp(Point3D corner, Point3D edgeU, Point3D edgeV, double u, double v) {
        return Point3D.point(
                corner.x + edgeU.x * u + edgeV.x * v,
                corner.y + edgeU.y * u + edgeV.y * v,
                corner.z + edgeU.z * u + edgeV.z * v);
    }

    // ---- Furniture ----

    /**
     * Drops three solid cubes into the rooms as furniture — clearly visible blockers
     * that cast shadows when lit by point lights.
     */
    public static void addFurniture(AbstractCompositeShape shapes) {
        addCube(shapes, Point3D.point(-800, -70, 150), 70, Color.hex("8A4A3A"));
        addCube(shapes, Point3D.point(0, -60, -100), 60, Color.hex("5A4A6A"));
        addCube(shapes, Point3D.point(800, -75, 100), 75, Color.hex("3A5A4A"));
    }

    /**
     * Adds one cube with per-face shading and backface culling into the given composite.
     */
    private static void addCube(AbstractCompositeShape shapes, Point3D center, double size, Color color) {
        var cube = new SolidPolygonCube(center, size, color);
        cube.setShadingEnabled(true);  // per-face variation across the 6 cube sides
        cube.setBackfaceCulling(true); // hide the 3 sides facing away from the viewer
        shapes.addShape(cube);
    }

    // ---- Lights ----

    /**
     * Three lights near the ceiling, one per room (warm in the outer rooms, cool in the
     * middle one), plus a dim green light near the floor in the middle room.
     */
    public static void addLights(LightingManager lighting, ShapeCollection scene) {
        // One light near the ceiling in each room. Negative Y is up.
        addLight(lighting, scene, Point3D.point(-800, -240, 0), Color.hex("FFD890"), 6.0);
        addLight(lighting, scene, Point3D.point(0, -240, 0), Color.hex("D8E4FF"), 5.0);
        addLight(lighting, scene, Point3D.point(800, -240, 0), Color.hex("FFB060"), 6.0);

        // Dim green light near floor level in the middle room.
        addLight(lighting, scene, Point3D.point(250, -60, -250), Color.hex("60FF90"), 2.0);
    }

    /**
     * Registers the light for shading and adds a marker with the same position and color so the
     * light shows in the view. The marker goes to the root collection, not the lightmapped house.
     */
    private static void addLight(LightingManager lighting, ShapeCollection scene, Point3D position, Color color, double intensity) {
        lighting.addLight(new LightSource(position, color, intensity));
        scene.addShape(new LightSourceMarker(position, color));
    }


}
