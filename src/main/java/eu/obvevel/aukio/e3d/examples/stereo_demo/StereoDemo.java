package eu.obvevel.aukio.e3d.examples.stereo_demo;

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
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonSphere;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.Grid2D;

/**
 * Side-by-side stereo: the view is drawn twice, for the left eye in the left half and for the
 * right eye in the right half, from two cameras an eye distance apart. Cubes and spheres stand at
 * distances from 1.5 to 33 metres (one world unit is a centimetre, like the eye distance), over a
 * floor grid. Stereo starts on; SHIFT+F11 (handled by {@link ViewFrame}) toggles it, as the hint
 * says.
 */
public class StereoDemo {

    /** The floor grid lies here; negative Y is up. */
    private static final double FLOOR_Y = 150;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Stereoscopic 3D");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());
        viewPanel.setStereoModeEnabled(true);
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: solids at growing distances, the floor grid, a light and the hint.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the light
     * @param camera   camera, left at the origin looking along +Z; the eyes sit to either side of
     *                 it along X
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        lighting.setAmbientLight(new Color(40, 40, 40));
        // High above, left of and behind the camera; strong enough to reach the farthest solid.
        lighting.addLight(new LightSource(Point3D.point(-2000, -3000, -1000), Color.WHITE, 1200));

        // Each solid stands on the floor, farther than the one before it and in another direction;
        // sizes grow with distance, so that depth shows more by stereo than by size.
        addSolid(shapes, new SolidPolygonCube(Point3D.point(-55, FLOOR_Y - 20, 150), 20, Color.RED));
        addSolid(shapes, new SolidPolygonSphere(Point3D.point(75, FLOOR_Y - 45, 300), 45, 20, Color.GREEN));
        addSolid(shapes, new SolidPolygonCube(Point3D.point(-450, FLOOR_Y - 90, 600), 90, Color.CYAN));
        addSolid(shapes, new SolidPolygonSphere(Point3D.point(750, FLOOR_Y - 160, 1100), 160, 24, Color.YELLOW));
        addSolid(shapes, new SolidPolygonCube(Point3D.point(-100, FLOOR_Y - 300, 2000), 300, Color.MAGENTA));
        addSolid(shapes, new SolidPolygonSphere(Point3D.point(-1500, FLOOR_Y - 500, 3300), 500, 24,
                new Color(255, 140, 0)));

        // Grid2D lies in its local XY plane; pitch PI/2 turns that plane into the horizontal floor.
        shapes.addShape(new Grid2D(Transform.fromAngles(0, FLOOR_Y, 2000, 0, Math.PI / 2, 0),
                new Rectangle(4000), 40, 40, new LineAppearance(1, new Color(70, 70, 90))));

        var hint = new TextCanvas(new Transform(Point3D.point(0, -100, 250)).setScale(1.5),
                new TextPointer(1, 26), new Color(220, 220, 220), new Color(0, 0, 60));
        hint.setText(" SHIFT+F11: stereo on/off ");
        shapes.addShape(hint);
    }

    private static void addSolid(ShapeCollection shapes, AbstractCompositeShape solid) {
        solid.setShadingEnabled(true);
        solid.setBackfaceCulling(true);
        shapes.addShape(solid);
    }
}
