package eu.obvevel.aukio.e3d.examples.graph_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

import java.util.function.DoubleUnaryOperator;

/**
 * Graphs of sin, cos and tan over -2π..2π, each on its own plane one behind the other, with
 * axes and a label.
 */
public class MathGraphsDemo {

    /** World units per unit of x and of y. */
    private static final double SCALE = 80;
    private static final double X_RANGE = 2 * Math.PI;
    /** The tangent is drawn only where |tan x| stays below this. */
    private static final double Y_LIMIT = 3;
    private static final int SEGMENTS = 400;
    private static final double PLANE_SPACING = 300;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Math graphs demo");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the three graphs, one plane behind the other, and places the camera above and in
     * front of them.
     *
     * @param shapes root shape collection to draw into
     * @param camera camera to place
     */
    public static void buildScene(ShapeCollection shapes, Camera camera) {
        camera.getTransform().set(-150, -480, -420, -0.25, -0.65, 0);
        addGraph(shapes, "sin(x)", Math::sin, 0, Color.RED);
        addGraph(shapes, "cos(x)", Math::cos, PLANE_SPACING, Color.GREEN);
        addGraph(shapes, "tan(x)", Math::tan, 2 * PLANE_SPACING, Color.CYAN);
    }

    /**
     * Axes, the curve as short line segments, and the function's name, on the plane z = const.
     * Y points down, so y values are negated. A segment whose ends leave the y range is left
     * out, which breaks the tangent at its poles.
     */
    private static void addGraph(ShapeCollection shapes, String name, DoubleUnaryOperator function,
                                 double z, Color color) {
        var axis = new LineAppearance(1.5, new Color(150, 150, 150));
        shapes.addShape(axis.getLine(Point3D.point(-X_RANGE * SCALE, 0, z), Point3D.point(X_RANGE * SCALE, 0, z)));
        shapes.addShape(axis.getLine(Point3D.point(0, -Y_LIMIT * SCALE, z), Point3D.point(0, Y_LIMIT * SCALE, z)));

        var curve = new LineAppearance(3, color);
        double previousX = -X_RANGE, previousY = function.applyAsDouble(previousX);
        for (int i = 1; i <= SEGMENTS; i++) {
            double x = -X_RANGE + 2 * X_RANGE * i / SEGMENTS;
            double y = function.applyAsDouble(x);
            if (Math.abs(y) < Y_LIMIT && Math.abs(previousY) < Y_LIMIT) {
                shapes.addShape(curve.getLine(Point3D.point(previousX * SCALE, -previousY * SCALE, z),
                        Point3D.point(x * SCALE, -y * SCALE, z)));
            }
            previousX = x;
            previousY = y;
        }

        var label = new TextCanvas(new Transform(Point3D.point(-X_RANGE * SCALE - 60, -Y_LIMIT * SCALE, z)),
                new TextPointer(1, name.length()), color, new Color(0, 0, 0, 160));
        label.getTransform().setScale(3);
        label.setText(name);
        shapes.addShape(label);
    }
}
