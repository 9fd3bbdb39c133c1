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
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

/**
 * Shows the world axes from the origin: X red, Y green, Z blue. The bright part of each axis
 * runs in its positive direction and carries the axis name at its end, a dim part runs in the
 * negative one. Y points down, so the green axis hangs below the origin.
 */
public class CoordinateSystemDemo {

    private static final double AXIS_LENGTH = 300;

    /**
     * Camera yaw and pitch; the labels turn the other way so that they face the camera.
     */
    private static final double CAMERA_YAW = -0.45;
    private static final double CAMERA_PITCH = -0.4;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Coordinate System");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: the three axes through the origin, each named at its positive end.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (lines are not lit, kept symmetric with other demos)
     * @param camera   camera to place so that all three axes are seen
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(-150, -150, -300, CAMERA_YAW, CAMERA_PITCH, 0);

        addAxis(shapes, "X", Point3D.point(1, 0, 0), Color.RED);
        addAxis(shapes, "Y", Point3D.point(0, 1, 0), Color.GREEN);
        addAxis(shapes, "Z", Point3D.point(0, 0, 1), Color.BLUE);
    }

    /**
     * Adds one axis along the given unit direction: a bright line to the positive end, its name
     * just past that end, and a dim, thinner line to the negative end.
     */
    private static void addAxis(ShapeCollection shapes, String name, Point3D direction, Color color) {
        var dim = new Color(color.r / 3, color.g / 3, color.b / 3);
        shapes.addShape(new LineAppearance(4, color)
                .getLine(Point3D.origin(), direction.withMultiplied(AXIS_LENGTH)));
        shapes.addShape(new LineAppearance(2, dim)
                .getLine(Point3D.origin(), direction.withMultiplied(-AXIS_LENGTH)));

        // One cell on a see-through background, 40 units past the end of the axis, scaled up to
        // 48 x 96 units.
        var location = Transform.fromAngles(direction.withMultiplied(AXIS_LENGTH + 40),
                -CAMERA_YAW, -CAMERA_PITCH).setScale(6);
        var label = new TextCanvas(location, new TextPointer(1, 1), color, new Color(0, 0, 0, 0));
        label.setText(name);
        shapes.addShape(label);
    }
}
