package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

/**
 * Shows winding order and back-face culling with two equal triangles side by side, culling on.
 *
 * <p>A triangle's front face is the side toward which (v1 - v0) x (v2 - v0) points: the side
 * from which its corners run counter-clockwise on screen. The left triangle lists its corners
 * counter-clockwise as seen from the camera, so the camera sees its front and draws it. The right
 * one lists the same corners the other way round, so the camera sees its back and culls it; only
 * its outline shows. Each corner is numbered by its place in the list, and a caption under each
 * triangle names its winding. Walk around behind them and the two swap.</p>
 */
public class WindingOrderDemo {

    /**
     * Both triangles, as drawn, have this colour; it is unlit, so every pixel of a triangle has
     * exactly this colour.
     */
    public static final Color TRIANGLE_COLOR = Color.hex("30C060");

    /**
     * Distance of the triangles' plane in front of the camera.
     */
    private static final double PLANE_Z = 400;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Winding Order");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: the front-facing triangle left of the view centre, its mirror-wound twin
     * right of it, and a white outline, corner numbers and a caption for each.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (the triangles are unlit, kept symmetric with other demos)
     * @param camera   camera to place at the origin, looking along +Z at the triangles
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, 0, 0, 0, 0, 0);

        // Top, bottom left, bottom right: counter-clockwise on screen, front toward the camera.
        addTriangle(shapes, -200, true);
        // Top, bottom right, bottom left: clockwise on screen, back toward the camera.
        addTriangle(shapes, 200, false);
    }

    /**
     * Adds one triangle centred on the given X, with its corners in counter-clockwise or
     * clockwise screen order, and an outline and labels that stay visible when the triangle is
     * culled.
     */
    private static void addTriangle(ShapeCollection shapes, double centerX, boolean counterClockwise) {
        // Negative Y is up, so the top corner has the smallest Y.
        var top = Point3D.point(centerX, -120, PLANE_Z);
        var bottomLeft = Point3D.point(centerX - 130, 100, PLANE_Z);
        var bottomRight = Point3D.point(centerX + 130, 100, PLANE_Z);

        var triangle = counterClockwise
                ? new SolidPolygon(top, bottomLeft, bottomRight, TRIANGLE_COLOR)
                : new SolidPolygon(top, bottomRight, bottomLeft, TRIANGLE_COLOR);
        triangle.setBackfaceCulling(true);
        shapes.addShape(triangle);

        var outline = new LineAppearance(2, Color.WHITE);
        shapes.addShape(outline.getLine(top, bottomLeft));
        shapes.addShape(outline.getLine(bottomLeft, bottomRight));
        shapes.addShape(outline.getLine(bottomRight, top));

        // Corner numbers just outside the corners, in the order the polygon lists them.
        addLabel(shapes, "0", centerX, -160, 3);
        addLabel(shapes, counterClockwise ? "1" : "2", centerX - 160, 120, 3);
        addLabel(shapes, counterClockwise ? "2" : "1", centerX + 160, 120, 3);

        addLabel(shapes, counterClockwise
                ? "counter-clockwise\nfront face: drawn"
                : "    clockwise    \nback face: culled", centerX, 190, 2);
    }

    /**
     * Adds white text on a see-through background, centred on (x, y) in the triangles' plane and
     * scaled up from the canvas's 8 x 16 unit cells. The canvas is as wide as the first line.
     */
    private static void addLabel(ShapeCollection shapes, String text, double x, double y, double scale) {
        var lines = text.split("\n");
        var location = new Transform(Point3D.point(x, y, PLANE_Z)).setScale(scale);
        var label = new TextCanvas(location, new TextPointer(lines.length, lines[0].length()),
                Color.WHITE, new Color(0, 0, 0, 0));
        label.setText(text);
        shapes.addShape(label);
    }
}
