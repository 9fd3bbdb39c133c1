package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonSphere;

/**
 * A white sphere lit by two coloured point lights: a yellow one above and left of it, a blue one
 * below and right of it, each shown by its marker. The side toward each light takes its colour;
 * in the middle, where both reach the sphere, the two add up to a pale grey.
 */
public class LightSourceDemo {

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Light Sources");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: the sphere at the origin and the two lights with their markers.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the lights
     * @param camera   camera to place in front of the sphere, looking along +Z at it
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, 0, -480, 0, 0, 0);
        // A dim ambient light keeps the side that neither light reaches nearly black.
        lighting.setAmbientLight(new Color(20, 20, 20));

        var sphere = new SolidPolygonSphere(Point3D.origin(), 150, 32, Color.WHITE);
        sphere.setShadingEnabled(true);
        sphere.setBackfaceCulling(true);
        shapes.addShape(sphere);

        // Negative Y is up: the yellow light is above left, the blue one below right, both
        // between the sphere and the camera.
        addLight(shapes, lighting, Point3D.point(-200, -120, -300), Color.YELLOW);
        addLight(shapes, lighting, Point3D.point(200, 120, -300), Color.BLUE);
    }

    /**
     * Registers the light for shading and adds a marker of its colour at its position.
     */
    private static void addLight(ShapeCollection shapes, LightingManager lighting, Point3D position, Color color) {
        lighting.addLight(new LightSource(position, color, 8.0));
        shapes.addShape(new LightSourceMarker(position, color));
    }
}
