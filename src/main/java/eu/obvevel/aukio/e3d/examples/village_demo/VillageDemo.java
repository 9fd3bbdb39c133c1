package eu.obvevel.aukio.e3d.examples.village_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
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
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonRectangularBox;

import static eu.obvevel.aukio.e3d.geometry.Point3D.point;

/**
 * A <b>village of houses</b> for stress-testing the lightmapped
 * indirect-illumination system at scale.
 *
 * <p>Each house has one or more storeys with walls, floors, ceilings, partitions and a
 * furniture cube, plus an interior lamp per storey. Tune everything from {@link Spec}.
 */
public class VillageDemo {

    private static final double WALL_HEIGHT = 320.0; // storey interior height
    private static final double SLAB = 20.0;          // floor/ceiling slab thickness
    private static final double STOREY = 340.0;       // height between successive storey bases
    private static final double PARTITION_THICKNESS = 10.0;
    private static final double DOOR_HALF_WIDTH = 100.0;
    private static final double DOOR_HEIGHT = 240.0;
    private static final double HX = 1200.0;       // house half-width
    private static final double HZ = 350.0;        // house half-depth
    private static final double PITCH_X = 3200.0;  // grid pitch
    private static final double PITCH_Z = 2200.0;
    private static final double GROUND_MARGIN = 4000.0;

    private static final double GROUND_Y = 5.0;      // ground surface sits just under the floors
    private static final double GROUND_CELL = 800.0;
    private static final double STREET_HALF_WIDTH = 700.0;
    private static final double STREET_OFFSET = 1100.0; // street line this far "south" of each row

    private static final Color WALL_COLOR = Color.hex("D8D0C0");
    private static final Color FLOOR_COLOR = Color.hex("989080");
    private static final Color CEILING_COLOR = Color.hex("E8E8E8");
    private static final Color GRASS_COLOR = Color.hex("3E4A34");
    private static final Color ASPHALT_COLOR = Color.hex("383840");

    private static final Color[] LAMP_PALETTE = {
            Color.hex("FFD890"), Color.hex("D8E4FF"), Color.hex("FFB060"),
            Color.hex("90FFB0"), Color.hex("E0A0FF"), Color.hex("FFF0A0")};

    /**
     * Which quads of a surface to omit ("holes"): ({@code i}, {@code j}) cell indices on a
     * {@code uSegs x vSegs} grid.
     */
    @FunctionalInterface
    private interface CellSkipper {
        /**
         * Returns true to leave cell (i, j) out of the grid. uSegs and vSegs let the skipper map
         * indices back to distances along the surface.
         */
        boolean skip(int i, int j, int uSegs, int vSegs);
    }

    private static final CellSkipper NO_SKIP = (i, j, uSegs, vSegs) -> false;
    /** Partition wall: a doorway gap centred on the wall, starting at the floor. */
    private static final CellSkipper DOOR_SKIP = (i, j, uSegs, vSegs) -> {
        // This assumes a grid spanning 2 * HZ along U and WALL_HEIGHT along V, as in addPartition.
        // With 7 x 4 cells of 100 x 80, only column 3 (centre 350) and rows 0..2 (bases 0, 80,
        // 160) are cut, giving a 100 wide, 240 tall doorway.
        double cellCenterU = (i + 0.5) * (2 * HZ) / uSegs;
        double cellBaseV = j * WALL_HEIGHT / vSegs;
        return Math.abs(cellCenterU - HZ) < DOOR_HALF_WIDTH && cellBaseV < DOOR_HEIGHT;
    };
    /** Wall windows: a pane in grid rows 1..2 on every 3rd column. */
    private static final CellSkipper WINDOW_SKIP = (i, j, uSegs, vSegs) -> i % 3 == 1 && j >= 1 && j <= 2;
    /** First-floor front wall combining the windows with a doorway centred on the wall. */
    private static final CellSkipper WINDOW_DOOR_SKIP = (i, j, uSegs, vSegs) -> {
        if (WINDOW_SKIP.skip(i, j, uSegs, vSegs)) return true;
        // On the 24 x 4 front wall each cell is 100 wide, so columns 11 and 12 (centres 1150 and
        // 1250) form a 200 wide doorway, 240 tall. The windows sit at columns 10 and 13.
        double cellCenterU = (i + 0.5) * (2 * HX) / uSegs;
        double cellBaseV = j * WALL_HEIGHT / vSegs;
        return Math.abs(cellCenterU - HX) < DOOR_HALF_WIDTH && cellBaseV < DOOR_HEIGHT;
    };

    /**
     * Scene-shaping knobs (all changeable from one place).
     */
    public static final class Spec {
        /** Grid columns along X. */
        public int cols = 4;

        /** Grid rows along Z. */
        public int rows = 3;

        /**
         * Max storeys per house (1..maxFloors).
         */
        public int maxFloors = 3;

        /**
         * Lightmap texel density (engine units per texel) for house interiors.
         * Larger = coarser.
         */
        public double unitsPerTexel = 6.0;

        /**
         * Lightmap texel density for the shared ground grid.
         */
        public double groundUnitsPerTexel = 12.5;

        /**
         * Number of houses (counted from the village centre, nearest first) built into the
         * lightmapped collection; the rest go into a collection without lightmapping.
         * {@code -1} = all houses (no limit).
         */
        public int lightmappedHouses = -1;

        /**
         * Worker threads for the GI pass.
         */
        public int threads = 4;

        /**
         * Add street lamps on poles along the streets.
         */
        public boolean streetLights = true;

        public int floorsOf(int col, int row) {
            // Always in 1..maxFloors for non-negative col and row; maxFloors = 0 throws
            // ArithmeticException. For example, col 1, row 0 with maxFloors 3 gives 1 + 2 % 3 = 3
            // storeys.
            return 1 + (col * 2 + row) % maxFloors;
        }

        /** Total lamp count (sizes e3d.gi.maxLights): one lamp per storey + optional street + 1 moon. */
        public int totalLamps() {
            int lamps = 1; // moon
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < cols; col++)
                    lamps += floorsOf(col, row);
            // The street loop yields rows + 1 streets (s = -1 .. rows-1) and cols + 1 poles per
            // street, because its X span is cols * PITCH_X + PITCH_X / 4. This count must stay in
            // step with addStreetLights.
            if (streetLights) lamps += (rows + 1) * (cols + 1);
            return lamps;
        }
    }

    public static void main(String[] args) {
        Spec spec = parseArgs(args);

        ViewFrame viewFrame = new ViewFrame("Village Demo (GI stress)");
        ViewPanel viewPanel = viewFrame.getViewPanel();

        // Lamp count scales with the village (one per storey + streets + 1 moon).
        System.setProperty("e3d.gi.maxLights", Integer.toString(spec.totalLamps()));

        // buildVillage calls addLight exactly totalLamps() times, so any new light must also be
        // counted in Spec.totalLamps.
        buildVillage(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), spec);

        viewPanel.getCamera().getTransform().set(-2600, -220, -1100, -1.52, -0.04, 0.0);
        viewPanel.getLightingManager().setAmbientLight(Color.hex("101018"));

        System.out.println("Village: " + spec.cols + "x" + spec.rows + " houses, up to "
                + spec.maxFloors + " floors, " + spec.totalLamps() + " lamps, "
                + spec.unitsPerTexel + " units/texel, "
                + (spec.lightmappedHouses < 0 ? "all" : Integer.toString(spec.lightmappedHouses)) + " lightmapped houses, GI threads " + spec.threads);

        viewPanel.enableGlobalIllumination(spec.threads);
        viewPanel.repaintDuringNextViewUpdate();
    }

    /** Parses the optional CLI knobs (only those given override the defaults). */
    static Spec parseArgs(String[] args) {
        Spec spec = new Spec();
        // A null array yields the defaults.
        if (args == null) return spec;
        for (String arg : args) {
            // Each substring offset equals its prefix length. Unknown arguments are ignored, a
            // later duplicate overrides an earlier one, and a malformed number throws
            // NumberFormatException.
            if (arg.startsWith("--cols=")) spec.cols = Integer.parseInt(arg.substring(7));
            else if (arg.startsWith("--rows=")) spec.rows = Integer.parseInt(arg.substring(7));
            else if (arg.startsWith("--floors=")) spec.maxFloors = Integer.parseInt(arg.substring(9));
            else if (arg.startsWith("--units=")) spec.unitsPerTexel = Double.parseDouble(arg.substring(8));
            else if (arg.startsWith("--ground-units=")) spec.groundUnitsPerTexel = Double.parseDouble(arg.substring(15));
            else if (arg.startsWith("--threads=")) spec.threads = Integer.parseInt(arg.substring(10));
            else if (arg.startsWith("--lm=")) spec.lightmappedHouses = "all".equals(arg.substring(5)) ? -1 : Integer.parseInt(arg.substring(5));
            else if ("--no-street-lights".equals(arg)) spec.streetLights = false;
        }
        return spec;
    }

    /**
     * Builds the default village into the given scene.
     *
     * @param shapes   the root shape collection to populate
     * @param lighting the lighting manager receiving scene lights
     * @param camera   the camera; its transform is set to a good overview
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        buildVillage(shapes, lighting, new Spec());
        // Mirrors the ambient light and camera used in main, but always uses the default Spec.
        lighting.setAmbientLight(Color.hex("101018"));
        camera.getTransform().set(-2600, -220, -1100, -1.52, -0.04, 0.0);
    }

    /** Builds the whole village (ground grid + house storeys) plus lighting. */
    public static void buildVillage(ShapeCollection shapes, LightingManager lighting, Spec spec) {
        // One lightmapped collection shared by every lightmapped house storey.
        LightmappedCompositeShape lightmapped = new LightmappedCompositeShape();
        lightmapped.setLightmappingEnabled(true);
        lightmapped.setLightmapUnitsPerTexel(spec.unitsPerTexel);

        // Ground is its own lightmapped collection with its own texel density.
        LightmappedCompositeShape ground = new LightmappedCompositeShape();
        ground.setLightmappingEnabled(true);
        ground.setLightmapUnitsPerTexel(spec.groundUnitsPerTexel);

        addGround(ground, spec);

        // Collection without lightmapping: houses beyond the lightmapped limit and street poles.
        LightmappedCompositeShape plain = new LightmappedCompositeShape();

        // village centre, used to rank houses and to place the moon
        double centerX = (spec.cols - 1) * PITCH_X / 2.0 + (spec.rows > 1 ? PITCH_X / 8.0 : 0);
        double centerZ = (spec.rows - 1) * PITCH_Z / 2.0;
        for (int row = 0; row < spec.rows; row++) {
            for (int col = 0; col < spec.cols; col++) {
                // brick-bond stagger
                double ox = col * PITCH_X + (row % 2) * (PITCH_X / 4.0);
                double oz = row * PITCH_Z;
                int floors = spec.floorsOf(col, row);
                // lightmapped unless outside the N houses nearest the centre
                boolean lm = spec.lightmappedHouses < 0 || rankFromCenter(col, row, spec) < spec.lightmappedHouses;
                // lightmappedHouses < 0 lightmaps every house; 0 puts every house into plain.
                AbstractCompositeShape target = lm ? lightmapped : plain;
                for (int f = 0; f < floors; f++) {
                    buildStorey(target, ox, oz, f, col, row);
                }
            }
        }
        shapes.addShape(lightmapped);
        shapes.addShape(ground);
        shapes.addShape(plain);

        addInteriorLamps(lighting, shapes, spec);
        if (spec.streetLights) addStreetLights(lighting, shapes, plain, spec);
        // A distant, strong point light acting as the moon.
        addMoon(lighting, shapes, centerX, centerZ);
    }

    /** 0 for the house nearest the village centre, increasing outward (ties broken by row, then column). */
    private static int rankFromCenter(int col, int row, Spec spec) {
        int rank = 0;
        // Same stagger formula as buildVillage and addInteriorLamps; all three must agree.
        double myX = col * PITCH_X + (row % 2) * (PITCH_X / 4.0);
        double myZ = row * PITCH_Z;
        // Must match centerX and centerZ in buildVillage. Squared distances are compared, so no
        // sqrt is needed.
        double cx = (spec.cols - 1) * PITCH_X / 2.0 + (spec.rows > 1 ? PITCH_X / 8.0 : 0);
        double cz = (spec.rows - 1) * PITCH_Z / 2.0;
        double myD2 = (myX - cx) * (myX - cx) + (myZ - cz) * (myZ - cz);
        for (int r = 0; r < spec.rows; r++) {
            for (int c = 0; c < spec.cols; c++) {
                double x = c * PITCH_X + (r % 2) * (PITCH_X / 4.0);
                double z = r * PITCH_Z;
                double d2 = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                // Ties go to the lower row, then the lower column, so every house gets a distinct
                // rank 0..n-1. lightmappedHouses = N therefore selects exactly min(N, n) houses.
                if (d2 < myD2 || (d2 == myD2 && (r < row || (r == row && c < col)))) rank++;
            }
        }
        return rank;
    }

    /** Builds one storey of a house (all coordinates relative, then offset to the house). */
    private static void buildStorey(AbstractCompositeShape shapes, double ox, double oz,
                                    int floor, int col, int row) {
        // Y grows downward, so upper storeys have negative Y. Storey 1 has its floor at -340, and
        // storey 0's ceiling is at -320, leaving a SLAB-thick 20-unit gap (STOREY = WALL_HEIGHT +
        // SLAB).
        double yBase = -floor * STOREY;              // floor top, y-down
        double yTop = yBase - WALL_HEIGHT;           // ceiling bottom

        double x0 = ox - HX;
        double x1 = ox + HX;
        double z0 = oz - HZ;
        double z1 = oz + HZ;

        // floor and ceiling (inward = -y / +y)
        addGridSurface(shapes, point(x0, yBase, z0), point(2 * HX, 0, 0), point(0, 0, 2 * HZ), 24, 7, FLOOR_COLOR, point(0, -1, 0), NO_SKIP);      // floor: 24 x 7 quads
        addGridSurface(shapes, point(x0, yTop, z0), point(2 * HX, 0, 0), point(0, 0, 2 * HZ), 24, 7, CEILING_COLOR, point(0, 1, 0), NO_SKIP);        // ceiling: 24 x 7
        // front and back walls: 24 x 4 quads; the first storey has a doorway in the front wall
        addGridSurface(shapes, point(x0, yBase, z0), point(2 * HX, 0, 0), point(0, -WALL_HEIGHT, 0), 24, 4, WALL_COLOR, point(0, 0, 1), floor == 0 ? WINDOW_DOOR_SKIP : WINDOW_SKIP);   // front (z0), door if first storey
        addGridSurface(shapes, point(x0, yBase, z1), point(2 * HX, 0, 0), point(0, -WALL_HEIGHT, 0), 24, 4, WALL_COLOR, point(0, 0, -1), WINDOW_SKIP);     // back (z1)

        // side walls: 7 x 4 quads
        addGridSurface(shapes, point(x0, yBase, z0), point(0, 0, 2 * HZ), point(0, -WALL_HEIGHT, 0), 7, 4, WALL_COLOR, point(1, 0, 0), WINDOW_SKIP);       // left (x0)
        addGridSurface(shapes, point(x1, yBase, z0), point(0, 0, 2 * HZ), point(0, -WALL_HEIGHT, 0), 7, 4, WALL_COLOR, point(-1, 0, 0), WINDOW_SKIP);      // right (x1)

        // two partition walls with doorways
        addPartition(shapes, ox - HX / 3, yBase, oz);
        addPartition(shapes, ox + HX / 3, yBase, oz);

        // one solid cube per storey, varied position/colour so each carries shadowed surfaces too.
        int variant = (col + row * 2 + floor) % 3;
        double cx = ox - 800.0 + variant * 600;
        addCube(shapes, point(cx, yBase - 70.0, oz + 150.0), 70.0,
                LAMP_PALETTE[(col * 5 + row * 3 + floor + 2) % LAMP_PALETTE.length]);
    }

    /**
     * A partition wall of {@link #PARTITION_THICKNESS} thickness: two opposite-facing
     * surfaces, each with a doorway.
     */
    private static void addPartition(AbstractCompositeShape shapes, double x, double yBase, double oz) {
        double half = PARTITION_THICKNESS / 2.0;
        double pz0 = oz - HZ;
        addGridSurface(shapes, point(x - half, yBase, pz0), point(0, 0, 2 * HZ), point(0, -WALL_HEIGHT, 0), 7, 4, WALL_COLOR, point(-1, 0, 0), DOOR_SKIP);
        addGridSurface(shapes, point(x + half, yBase, pz0), point(0, 0, 2 * HZ), point(0, -WALL_HEIGHT, 0), 7, 4, WALL_COLOR, point(1, 0, 0), DOOR_SKIP);
    }

    /**
     * Builds the village ground: a grid of cells at y = {@link #GROUND_Y}, asphalt on the
     * streets and grass elsewhere.
     */
    private static void addGround(AbstractCompositeShape ground, Spec spec) {
        double x0 = -GROUND_MARGIN;
        double x1 = (spec.cols - 1) * PITCH_X + PITCH_X / 4.0 + GROUND_MARGIN;
        double z0 = -GROUND_MARGIN;
        double z1 = (spec.rows - 1) * PITCH_Z + GROUND_MARGIN;
        // The cast truncates, so a partial last cell is dropped. With 3 rows the Z extent is 12400
        // / 800 = 15.5, giving 15 cells and leaving the last 400 units of margin uncovered.
        int reachX = (int) ((x1 - x0) / GROUND_CELL);
        int reachZ = (int) ((z1 - z0) / GROUND_CELL);
        for (int i = 0; i < reachX; i++)
            for (int j = 0; j < reachZ; j++) {
                double qx0 = x0 + i * GROUND_CELL;
                double qz0 = z0 + j * GROUND_CELL;
            double cx = qx0 + GROUND_CELL / 2;
            double cz = qz0 + GROUND_CELL / 2;
            // The whole cell takes the colour of its centre, so street edges snap to the 800-unit
            // cell grid.
            Color c = onStreet(cx, cz, spec) ? ASPHALT_COLOR : GRASS_COLOR;

            SolidPolygon quad = new SolidPolygon(new Point3D[]{
                    point(qx0, GROUND_Y, qz0),
                    point(qx0 + GROUND_CELL, GROUND_Y, qz0),
                    point(qx0 + GROUND_CELL, GROUND_Y, qz0 + GROUND_CELL),
                    point(qx0, GROUND_Y, qz0 + GROUND_CELL)}, c);
            quad.setShadingEnabled(true);
            ground.addShape(quad);
        }
    }

    /** Whether a point lies on a straight street along X "south" of each row (line s=-1 lies before the first row). */
    private static boolean onStreet(double cx, double cz, Spec spec) {
        // Street s runs at z = s * 2200 + 1100, midway between rows. At 700 half-width it spans
        // 400..1800 and clears the ±350 house depth by 50. s = -1 puts a street at z = -1100, in
        // front of row 0.
        for (int s = -1; s < spec.rows; s++)
            if (Math.abs(cz - (s * PITCH_Z + STREET_OFFSET)) < STREET_HALF_WIDTH) return true;
        return false;
    }

    /** Interior light bulbs, one per storey. */
    private static void addInteriorLamps(LightingManager lighting, ShapeCollection shapes, Spec spec) {
        for (int row = 0; row < spec.rows; row++) {
            for (int col = 0; col < spec.cols; col++) {
                double ox = col * PITCH_X + (row % 2) * (PITCH_X / 4.0);
                double oz = row * PITCH_Z;
                int floors = spec.floorsOf(col, row);
                for (int f = 0; f < floors; f++) {
                    double yBase = -f * STOREY;
                    double yTop = yBase - WALL_HEIGHT;
                    // bulb just under the ceiling, lateral spot varying per storey
                    double bulbX = ox + new double[]{-800.0, 0.0, 800.0}[f % 3];
                    // The cube in buildStorey uses the same palette index plus 2, so a storey's
                    // cube colour differs from its lamp colour.
                    Color bulb = LAMP_PALETTE[(col * 5 + row * 3 + f) % LAMP_PALETTE.length];
                    // yTop + 80 places the bulb 80 units below the ceiling.
                    addLight(lighting, shapes, point(bulbX, yTop + 80, oz), bulb, 6.0);
                }
            }
        }
    }

    /** Street lamps on poles along every street, alternating sides of the street. */
    private static void addStreetLights(LightingManager lighting, ShapeCollection shapes, AbstractCompositeShape plain, Spec spec) {
        double xMax = (spec.cols - 1) * PITCH_X + PITCH_X / 4.0;
        for (int s = -1; s < spec.rows; s++) {
            double streetZ = s * PITCH_Z + STREET_OFFSET;
            int index = 0;
            // a lamp every pitch, extending half a pitch beyond the houses on both ends
            for (double x = -PITCH_X / 2; x <= xMax + PITCH_X / 2; x += PITCH_X) {
                // Poles alternate 500 to either side of the street line, inside its 700
                // half-width.
                double z = streetZ + (index % 2 == 0 ? -500 : 500);
                // a dark pole with the lamp above its top
                SolidPolygonRectangularBox pole = new SolidPolygonRectangularBox(point(x - 15, GROUND_Y, z - 15),
                        point(x + 15, -430, z + 15), Color.hex("282828"));
                pole.setShadingEnabled(true);
                plain.addShape(pole);
                // The lamp hangs 30 units above the pole top at -430, in y-down coordinates.
                addLight(lighting, shapes, point(x, -460, z), Color.hex("C8D8FF"), 7.0);
                index++;
            }
        }
    }

    /**
     * A distant bluish moon light placed high above and to the side of the village centre.
     */
    private static void addMoon(LightingManager lighting, ShapeCollection shapes, double cx, double cz) {
        double mx = cx + 20000, my = -30000, mz = cz + 12000;
        double d2 = 1.444E9; // squared length of the moon's offset (20000, -30000, 12000)
        double intensity = 1.2 * (1 + 0.0001 * d2);
        addLight(lighting, shapes, point(mx, my, mz), Color.hex("A0B8FF"), intensity);
    }

    /**
     * Every light gets both a LightSource and a visible marker, and each call counts toward
     * totalLamps.
     */
    private static void addLight(LightingManager lighting, ShapeCollection shapes, Point3D position, Color color, double intensity) {
        lighting.addLight(new LightSource(position, color, intensity));
        shapes.addShape(new LightSourceMarker(position, color));
    }

    private static void addCube(AbstractCompositeShape shapes, Point3D center, double size, Color color) {
        SolidPolygonCube cube = new SolidPolygonCube(center, size, color);
        cube.setShadingEnabled(true);
        // solid prop: only its outward faces are drawn
        cube.setBackfaceCulling(true);
        shapes.addShape(cube);
    }

    /**
     * Adds a rectangular grid of {@link SolidPolygon} quads.
     *
     * @param corner origin corner of the grid
     * @param edgeU  full extent along the U axis
     * @param edgeV  full extent along the V axis
     * @param uSegs  number of quads along the U axis
     * @param vSegs  number of quads along the V axis
     * @param inward direction facing the room interior (orients each quad)
     */
    private static void addGridSurface(AbstractCompositeShape shapes, Point3D corner, Point3D edgeU, Point3D edgeV,
                                       int uSegs, int vSegs, Color color, Point3D inward, CellSkipper skip) {
        // Fractions of edgeU and edgeV per cell, so cell (i, j) covers i/uSegs..(i+1)/uSegs along
        // U and j/vSegs..(j+1)/vSegs along V.
        double du = 1.0 / uSegs;
        double dv = 1.0 / vSegs;
        for (int i = 0; i < uSegs; i++) {
            for (int j = 0; j < vSegs; j++) {
                if (skip.skip(i, j, uSegs, vSegs)) continue;

                Point3D p00 = lerp(corner, edgeU, edgeV, i * du, j * dv);
                Point3D p10 = lerp(corner, edgeU, edgeV, (i + 1) * du, j * dv);
                Point3D p11 = lerp(corner, edgeU, edgeV, (i + 1) * du, (j + 1) * dv);
                Point3D p01 = lerp(corner, edgeU, edgeV, i * du, (j + 1) * dv);

                Point3D eu = p10.withSubtracted(p00);
                Point3D ev = p01.withSubtracted(p00);
                Point3D normal = eu.cross(ev);
                // The winding is chosen so that eu x ev points toward inward; that is how the
                // quad's facing is set. If inward lies in the surface plane (dot product 0), the
                // reversed order is used.
                Point3D[] vertices = normal.dot(inward) > 0
                        ? new Point3D[]{p00, p10, p11, p01}
                        : new Point3D[]{p00, p01, p11, p10};

                SolidPolygon quad = new SolidPolygon(vertices, color);
                quad.setShadingEnabled(true);
                shapes.addShape(quad);
            }
        }
    }

    /**
     * fu and fv are fractions 0..1 along edgeU and edgeV from corner.
     */
    private static Point3D lerp(Point3D corner, Point3D edgeU, Point3D edgeV, double fu, double fv) {
        return point(corner.x + edgeU.x * fu + edgeV.x * fv,
                corner.y + edgeU.y * fu + edgeV.y * fv,
                corner.z + edgeU.z * fu + edgeV.z * fv);
    }
}
