package eu.obvevel.aukio.e3d.examples.spacemouse_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Rectangle;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonRectangularBox;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.Grid2D;

import java.util.Random;

/**
 * A field of pillars to fly through with a SpaceMouse. The window's device hotplug finds the
 * device when it is plugged in and its {@code SpaceMouseController} moves the camera: pushing the
 * cap flies, tilting and twisting it turns, the left button brakes. The keyboard and mouse
 * navigate as in every demo.
 */
public class SpaceMouseDemo {

    /** Pillars per side of the square field. */
    private static final int PILLARS = 20;

    /** Distance between neighbouring pillars. */
    private static final double SPACING = 1000;

    /** Half the side of a pillar's square footprint. */
    private static final double PILLAR_HALF_WIDTH = 60;

    /** The floor lies here; negative Y is up, so the pillars rise above it. */
    private static final double FLOOR_Y = 0;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("SpaceMouse 6DOF");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the pillars, the floor grid, the light and the hint.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the light
     * @param camera   camera to place at the field's near edge, looking into it
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        double half = PILLARS * SPACING / 2;
        camera.getTransform().set(0, -500, -half - 1000, 0, -0.1, 0);
        lighting.setAmbientLight(new Color(40, 40, 50));
        // Far above the field; the intensity undoes the attenuation 1 / (1 + 0.0001 d^2) at about
        // this distance, so faces turned to it get about their full colour everywhere.
        Point3D sun = Point3D.point(-20000, -40000, -30000);
        double distance = sun.getVectorLength();
        lighting.addLight(new LightSource(sun, Color.WHITE, 1 + 0.0001 * distance * distance));

        var random = new Random(7);
        for (int i = 0; i < PILLARS; i++) {
            for (int j = 0; j < PILLARS; j++) {
                double x = -half + (i + 0.5) * SPACING;
                double z = -half + (j + 0.5) * SPACING;
                double height = 300 + random.nextDouble() * 1700;
                // The hue goes round the field, so each direction has its own colours.
                int rgb = java.awt.Color.HSBtoRGB((float) (Math.atan2(z, x) / (2 * Math.PI)), 0.6f, 1f);
                var pillar = new SolidPolygonRectangularBox(
                        Point3D.point(x - PILLAR_HALF_WIDTH, FLOOR_Y - height, z - PILLAR_HALF_WIDTH),
                        Point3D.point(x + PILLAR_HALF_WIDTH, FLOOR_Y, z + PILLAR_HALF_WIDTH),
                        new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF));
                pillar.setShadingEnabled(true);
                pillar.setBackfaceCulling(true);
                shapes.addShape(pillar);
            }
        }

        // Grid2D lies in its local XY plane; pitch PI/2 turns that plane into the horizontal floor.
        // The grid reaches two cells beyond the field on each side, under the starting place too.
        shapes.addShape(new Grid2D(Transform.fromAngles(0, FLOOR_Y, 0, 0, Math.PI / 2, 0),
                new Rectangle((PILLARS + 4) * SPACING), PILLARS + 4, PILLARS + 4,
                new LineAppearance(1, new Color(60, 60, 80))));

        addHint(shapes, camera.getTransform().getTranslation());
    }

    /**
     * The hint, in front of the camera's starting place.
     */
    private static void addHint(ShapeCollection shapes, Point3D cameraLocation) {
        var lines = new String[]{
                " Plug in a SpaceMouse and fly:                 ",
                " push or pull the cap to move,                 ",
                " tilt and twist it to turn, left button brakes "};
        var hint = new TextCanvas(new Transform(Point3D.point(cameraLocation.x, cameraLocation.y - 60,
                cameraLocation.z + 400)).setScale(1.5),
                new TextPointer(lines.length, lines[0].length()), new Color(220, 220, 220), new Color(0, 0, 50));
        hint.setText(String.join("\n", lines));
        shapes.addShape(hint);
    }
}
