package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;

/**
 * Shows the world axes from the origin: X red, Y green, Z blue. The bright part of each axis
 * runs in its positive direction, a dim part in the negative one. Y points down, so the green
 * axis hangs below the origin.
 */
public class CoordinateSystemDemo {

    private static final double AXIS_LENGTH = 300;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Coordinate System");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: the three axes through the origin.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (lines are not lit, kept symmetric with other demos)
     * @param camera   camera to place so that all three axes are seen
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(-150, -150, -300, -0.45, 0.4, 0);

        addAxis(shapes, Point3D.point(1, 0, 0), Color.RED);
        addAxis(shapes, Point3D.point(0, 1, 0), Color.GREEN);
        addAxis(shapes, Point3D.point(0, 0, 1), Color.BLUE);
    }

    /**
     * Adds one axis along the given unit direction: a bright line to the positive end and a dim,
     * thinner one to the negative end.
     */
    private static void addAxis(ShapeCollection shapes, Point3D direction, Color color) {
        var dim = new Color(color.r / 3, color.g / 3, color.b / 3);
        shapes.addShape(new LineAppearance(4, color)
                .getLine(Point3D.origin(), direction.withMultiplied(AXIS_LENGTH)));
        shapes.addShape(new LineAppearance(2, dim)
                .getLine(Point3D.origin(), direction.withMultiplied(-AXIS_LENGTH)));
    }
}
