package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonSphere;

/**
 * Two wobbly sine-wave surfaces, one below and one above a sphere. The waves move: every frame
 * the surface points are lifted or lowered anew.
 */
public class SineHeightmap {

    private static final int CELLS = 30;
    private static final double CELL = 50;
    private static final double AMPLITUDE = 60;
    /** Radians of wave per world unit. */
    private static final double WAVE = 0.006;
    /** Radians the wave moves per millisecond. */
    private static final double SPEED = 0.002;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Sine heightmap");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.addFrameListener(
                buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera()));
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the two surfaces, the sphere between them and the light.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the ambient light and the light
     * @param camera   camera to place in front of the scene
     * @return the frame listener that moves the waves
     */
    public static FrameListener buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, -150, -1300, 0, -0.1, 0);
        lighting.setAmbientLight(Color.hex("303030"));

        Point3D[][] floor = gridPoints(300);
        Point3D[][] ceiling = gridPoints(-300);
        var floorShape = surface(floor, true, Color.hex("3070D0"));
        var ceilingShape = surface(ceiling, false, Color.hex("D07030"));
        shapes.addShape(floorShape);
        shapes.addShape(ceilingShape);

        var sphere = new SolidPolygonSphere(new Point3D(), 150, 24, Color.hex("E0E0E0"));
        sphere.setShadingEnabled(true);
        sphere.setBackfaceCulling(true);
        shapes.addShape(sphere);

        var lightPosition = Point3D.point(-400, -100, -500);
        lighting.addLight(new LightSource(lightPosition, Color.WHITE, 12));
        shapes.addShape(new LightSourceMarker(lightPosition, Color.WHITE));

        double[] time = {0};
        return (panel, milliseconds) -> {
            time[0] += milliseconds * SPEED;
            wobble(floor, 300, time[0]);
            wobble(ceiling, -300, -time[0]);
            floorShape.invalidateBounds();
            ceilingShape.invalidateBounds();
            return true;
        };
    }

    /** A (CELLS + 1)² grid of points in the horizontal plane at height y, centred on the origin. */
    private static Point3D[][] gridPoints(double y) {
        Point3D[][] points = new Point3D[CELLS + 1][CELLS + 1];
        double offset = CELLS * CELL / 2;
        for (int z = 0; z <= CELLS; z++) {
            for (int x = 0; x <= CELLS; x++) {
                points[z][x] = Point3D.point(x * CELL - offset, y, z * CELL - offset);
            }
        }
        return points;
    }

    /** Sets every point's height from two crossing sine waves at the given phase. */
    private static void wobble(Point3D[][] points, double baseY, double phase) {
        for (Point3D[] row : points) {
            for (Point3D point : row) {
                point.y = baseY + AMPLITUDE * Math.sin(point.x * WAVE + phase) * Math.cos(point.z * WAVE + phase);
            }
        }
    }

    /**
     * Two shaded triangles per grid cell, sharing the grid's points, so moving a point moves the
     * surface. The floor faces up, the ceiling down.
     */
    private static AbstractCompositeShape surface(Point3D[][] points, boolean facingUp, Color color) {
        var surface = new AbstractCompositeShape();
        for (int z = 0; z < CELLS; z++) {
            for (int x = 0; x < CELLS; x++) {
                Point3D p00 = points[z][x], p10 = points[z][x + 1];
                Point3D p01 = points[z + 1][x], p11 = points[z + 1][x + 1];
                addTriangle(surface, facingUp ? new Point3D[]{p00, p10, p11} : new Point3D[]{p00, p11, p10}, color);
                addTriangle(surface, facingUp ? new Point3D[]{p00, p11, p01} : new Point3D[]{p00, p01, p11}, color);
            }
        }
        return surface;
    }

    private static void addTriangle(AbstractCompositeShape surface, Point3D[] corners, Color color) {
        var triangle = new SolidPolygon(corners, color);
        triangle.setShadingEnabled(true);
        surface.addShape(triangle);
    }
}
