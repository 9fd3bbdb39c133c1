package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonRectangularBox;

/**
 * The smallest scene: one red box, lit by one white light so its faces shade differently.
 * Use the arrow keys and the mouse to walk around it.
 */
public class MinimalExample {

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Minimal Example");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: a red box at the origin and a light above, left of and in front of it.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the light
     * @param camera   camera to place looking at the box from above and to the left
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        // From (-80, -80, -160) yaw -0.45 and pitch -0.4 look down at the origin; negative Y is up.
        camera.getTransform().set(-80, -80, -160, -0.45, -0.4, 0);

        var box = new SolidPolygonRectangularBox(
                Point3D.point(-60, -40, -50), Point3D.point(60, 40, 50), Color.RED);
        box.setShadingEnabled(true);
        box.setBackfaceCulling(true);
        shapes.addShape(box);

        lighting.addLight(new LightSource(Point3D.point(-120, -200, -150), Color.WHITE, 8.0));
    }
}
