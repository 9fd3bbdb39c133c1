package eu.obvevel.aukio.e3d.examples.head_tracking_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

/**
 * Demonstrates head tracking with head-mounted glasses.
 *
 * <p>A ring of colored text labels ("N", "NE", ..., "NW") floats at fixed compass
 * positions around the origin, reminiscent of an old-fashioned compass rose. A subtle
 * wireframe floor grid grounds the scene. Put on the glasses and turn your head —
 * the room should rotate to match.</p>
 *
 * <p>Press Scroll Lock to recenter the view.</p>
 */
public class HeadTrackingDemo {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final double RING_RADIUS = 400;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Head Tracking Demo");
        buildScene(
                viewFrame.getViewPanel().getRootShapeCollection(),
                viewFrame.getViewPanel().getLightingManager(),
                viewFrame.getViewPanel().getCamera()
        );
        viewFrame.getViewPanel().repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: a compass rose of colored letters, a floor grid and a hint.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (lighting is not used by this demo, but kept symmetric with other demos)
     * @param camera   camera to place at the origin
     */
    public static void buildScene(
            ShapeCollection shapes,
            LightingManager lighting,
            Camera camera
    ) {
        // Camera at origin so the compass letters float around the horizon.
        camera.getTransform().setTranslation(Point3D.point(0, 0, 0));

        addCompassRing(shapes);
        addFloorGrid(shapes);
        addHint(shapes);
    }

    /**
     * Places 8 text labels arranged in a horizontal ring around the camera. Each label is
     * rotated by its compass angle around the vertical axis.
     */
    private static void addCompassRing(ShapeCollection scene) {
        // One color per entry of DIRECTIONS, picked by the same index, so this array needs at
        // least as many entries as DIRECTIONS.
        var colors = new Color[]{
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, new Color(255, 165, 0), Color.WHITE
        };

        for (var i = 0; i < DIRECTIONS.length; i++) {
            // Angle in world space: N = 0, NE = 45 deg, E = 90 deg, etc.
            // Use sin/cos mapping so N lies on +Z and E lies on +X.
            var angle = i * Math.PI / 4;
            // Angle 0 gives (0, 400) on +Z and angle PI/2 gives (400, 0) on +X; NE at PI/4 lands
            // near (282.8, 282.8).
            var x = Math.sin(angle) * RING_RADIUS;
            var z = Math.cos(angle) * RING_RADIUS;

            // One space on each side widens the label: N becomes 3 columns, NE becomes 4.
            var text = " " + DIRECTIONS[i] + " ";
            var transform = new Transform(Point3D.point(x, 0, z));
            // Yaw the label by its compass angle.
            transform.set(x, 0, z, angle, 0, 0);

            var label = new TextCanvas(
                    transform,
                    new TextPointer(2, text.length()),
                    colors[i],
                    new Color(0, 0, 16)
            );
            // The canvas is 2 rows of text.length() columns; the all-space second row fills the
            // lower row at the same width as the label.
            label.setText(text + "\n" + " ".repeat(text.length()));
            scene.addShape(label);
        }
    }

    /**
     * Draws a subtle grid on the floor (Y = 200) so there is a visible reference plane.
     */
    private static void addFloorGrid(ShapeCollection scene) {
        var lineAppearance = new LineAppearance(1.0, new Color(40, 40, 40));
        var gridSize = 1000.0;
        var step = 100.0;
        // The floor plane is at Y = 200 while the camera sits at Y = 0, so the grid lies 200 units
        // off eye level.
        var floorY = 200.0;
        // From -1000 to 1000 in steps of 100 gives 21 lines per direction. Whole hundreds are
        // exact in double, so the sum reaches 1000 exactly and the last line is drawn.
        for (var i = -gridSize; i <= gridSize; i += step) {
            // Lines along Z
            scene.addShape(lineAppearance.getLine(
                    Point3D.point(i, floorY, -gridSize),
                    Point3D.point(i, floorY, gridSize)
            ));
        }
        for (var i = -gridSize; i <= gridSize; i += step) {
            // Lines along X
            scene.addShape(lineAppearance.getLine(
                    Point3D.point(-gridSize, floorY, i),
                    Point3D.point(gridSize, floorY, i)
            ));
        }
    }

    /**
     * A small helper label in front of the camera.
     */
    private static void addHint(ShapeCollection scene) {
        var lines = new String[]{
                "  Plug in RayNeo glasses and look around  ",
                "  Scroll Lock = recenter view           "
        };
        // The width comes from the first line alone (42 columns), and the height comes from the
        // number of lines.
        var hint = new TextCanvas(
                new Transform(Point3D.point(0, -80, 150)),
                new TextPointer(lines.length, lines[0].length()),
                new Color(200, 200, 200),
                new Color(0, 0, 0)
        );
        hint.setText(String.join("\n", lines));
        scene.addShape(hint);
    }
}
