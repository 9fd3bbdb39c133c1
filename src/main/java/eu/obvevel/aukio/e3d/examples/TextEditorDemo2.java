package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Rectangle;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.textEditorComponent.LookAndFeel;
import eu.obvevel.aukio.e3d.gui.textEditorComponent.TextEditComponent;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.Grid2D;

/**
 * A city of text editors: a grid of box-shaped buildings on a ground grid, each wall an editor.
 * Click a wall to type on it; Escape gives the keyboard back to the camera navigation.
 */
public class TextEditorDemo2 {

    /**
     * Buildings along each side of the city.
     */
    private static final int CITY_SIZE = 3;

    /**
     * Distance between the centres of neighbouring buildings.
     */
    private static final double SPACING = 260;

    /**
     * Columns across each wall: 128 world units.
     */
    private static final int WALL_COLUMNS = 16;

    /**
     * Rows up each wall, one entry per building: 16 world units each.
     */
    private static final int[] FLOORS = {8, 14, 10, 12, 18, 7, 10, 6, 13};

    /**
     * Background colour of each building's walls.
     */
    private static final Color[] WALL_COLORS = {
            new Color(40, 20, 20), new Color(20, 40, 20), new Color(20, 20, 50),
            new Color(40, 40, 20), new Color(40, 20, 40), new Color(20, 40, 40),
            new Color(45, 30, 15), new Color(30, 30, 30), new Color(15, 30, 45)
    };

    private static final String[] WALL_NAMES = {"front", "right", "back", "left"};

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Text editors city");
        buildScene(
                viewFrame.getViewPanel().getRootShapeCollection(),
                viewFrame.getViewPanel().getLightingManager(),
                viewFrame.getViewPanel().getCamera()
        );
        viewFrame.getViewPanel().repaintDuringNextViewUpdate();
    }

    /**
     * Builds the buildings on the ground plane y = 0 (y points down, so they rise towards -y), and
     * the ground grid under them. The camera looks at the city from above its front-left corner.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (the editors are not lit)
     * @param camera   camera to place above the city
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(-380, -380, -520, -0.6, -0.45, 0);

        for (int i = 0; i < CITY_SIZE * CITY_SIZE; i++) {
            final double x = (i % CITY_SIZE - (CITY_SIZE - 1) / 2.0) * SPACING;
            final double z = (i / CITY_SIZE - (CITY_SIZE - 1) / 2.0) * SPACING;
            addBuilding(shapes, i + 1, x, z, FLOORS[i], WALL_COLORS[i]);
        }

        // Pitch PI/2 lays the grid's XY plane onto the ground.
        final Transform ground = Transform.fromAngles(0, 0, 0, 0, Math.PI / 2, 0);
        shapes.addShape(new Grid2D(ground, new Rectangle(SPACING * (CITY_SIZE + 1)), 16, 16,
                new LineAppearance(2, Color.hex("30A030A0"))));
    }

    /**
     * Adds a building of four editor walls around (x, z) and a flat roof, lighter than the walls.
     */
    private static void addBuilding(final ShapeCollection shapes, final int number, final double x,
                                    final double z, final int floors, final Color wallColor) {
        final double halfWidth = WALL_COLUMNS * TextEditComponent.CELL_WIDTH / 2;
        final double height = floors * TextEditComponent.CELL_HEIGHT;

        // A wall faces -z before it is turned; the yaw turns it to face outwards: -z, +x, +z, -x.
        final double[][] walls = {
                {x, z - halfWidth, 0},
                {x + halfWidth, z, -Math.PI / 2},
                {x, z + halfWidth, Math.PI},
                {x - halfWidth, z, Math.PI / 2}
        };
        final Color tabStopColor = new Color(wallColor.r + 10, wallColor.g + 10, wallColor.b + 10);
        for (int side = 0; side < walls.length; side++) {
            final LookAndFeel lookAndFeel = new LookAndFeel();
            lookAndFeel.background = wallColor;
            lookAndFeel.tabStopBackground = tabStopColor;
            final TextEditComponent wall = new TextEditComponent(
                    Transform.fromAngles(walls[side][0], -height / 2, walls[side][1], walls[side][2], 0, 0),
                    new TextPointer(floors, WALL_COLUMNS), lookAndFeel);
            wall.setText("Building " + number + "\n" + WALL_NAMES[side] + " wall");
            shapes.addShape(wall);
        }

        shapes.addShape(new SolidPolygon(new Point3D[]{
                new Point3D(x - halfWidth, -height, z - halfWidth),
                new Point3D(x + halfWidth, -height, z - halfWidth),
                new Point3D(x + halfWidth, -height, z + halfWidth),
                new Point3D(x - halfWidth, -height, z + halfWidth)
        }, new Color(wallColor.r + 30, wallColor.g + 30, wallColor.b + 30)));
    }
}
