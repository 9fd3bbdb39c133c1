package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg.CSGSolid;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonSphere;

import static eu.obvevel.aukio.e3d.geometry.Point3D.point;

/**
 * Constructive solid geometry on a cube and a sphere, the three operations side by side:
 * <ul>
 *   <li>left, union: a cube with the sphere bulging out of every face;</li>
 *   <li>middle, subtract: a cube with a spherical bite taken out of its upper front corner;</li>
 *   <li>right, intersect: a rounded cube.</li>
 * </ul>
 * Faces keep the colour of the solid they came from: red from the cube, blue from the sphere.
 */
public class CSGDemo {

    /**
     * Half the cube's edge length.
     */
    private static final double CUBE_SIZE = 70;
    /**
     * Larger than the cube's half edge and smaller than its half diagonal (about 121), so the
     * sphere pokes out through the faces while the corners poke out of the sphere.
     */
    private static final double SPHERE_RADIUS = 100;
    /**
     * Radius of the sphere bitten out of a cube corner.
     */
    private static final double BITE_RADIUS = 80;
    private static final int SPHERE_SEGMENTS = 24;
    private static final double SPACING = 260;
    /**
     * The camera looks this far (radians) to the right of +Z, so that each cube shows three of
     * its faces; the solids stand in a row across the view.
     */
    private static final double VIEW_ANGLE = Math.PI / 6;

    private static final Color CUBE_COLOR = Color.hex("D04030");
    private static final Color SPHERE_COLOR = Color.hex("3070D0");

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("CSG Demo");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        ShapeCollection shapes = viewPanel.getRootShapeCollection();

        // Horizontal view direction and the direction of the row, to its right. The camera stands
        // back along the view direction and above the row, looking down on it.
        final Point3D forward = point(Math.sin(VIEW_ANGLE), 0, Math.cos(VIEW_ANGLE));
        final Point3D right = point(forward.z, 0, -forward.x);
        viewPanel.getCamera().getTransform().set(-420 * forward.x, -240, -420 * forward.z, -VIEW_ANGLE, -0.5, 0);

        final Point3D unionCenter = right.withMultiplied(-SPACING);
        final Point3D subtractCenter = Point3D.origin();
        final Point3D intersectCenter = right.withMultiplied(SPACING);
        addSolid(shapes, cube(unionCenter).union(sphere(unionCenter, SPHERE_RADIUS)));
        // The bitten corner is the upper one nearest the camera (negative Y is up).
        final Point3D corner = subtractCenter.withAdded(point(-CUBE_SIZE, -CUBE_SIZE, -CUBE_SIZE));
        addSolid(shapes, cube(subtractCenter).subtract(sphere(corner, BITE_RADIUS)));
        addSolid(shapes, cube(intersectCenter).intersect(sphere(intersectCenter, SPHERE_RADIUS)));

        viewPanel.getLightingManager().setAmbientLight(Color.hex("303030"));
        addLight(viewPanel, point(-300, -260, -120), Color.hex("FFF0D8"), 14.0);
        addLight(viewPanel, point(260, -200, -260), Color.hex("B0C8FF"), 10.0);

        viewPanel.repaintDuringNextViewUpdate();
    }

    private static CSGSolid cube(final Point3D center) {
        return CSGSolid.fromCompositeShape(new SolidPolygonCube(center, CUBE_SIZE, CUBE_COLOR));
    }

    private static CSGSolid sphere(final Point3D center, final double radius) {
        return CSGSolid.fromCompositeShape(
                new SolidPolygonSphere(center, radius, SPHERE_SEGMENTS, SPHERE_COLOR));
    }

    /**
     * Adds a result lit per face and with the faces turned away from the viewer hidden, as the
     * engine's other solids are shown.
     */
    private static void addSolid(final ShapeCollection shapes, final CSGSolid solid) {
        AbstractCompositeShape shape = solid.toCompositeShape();
        shape.setShadingEnabled(true);
        shape.setBackfaceCulling(true);
        shapes.addShape(shape);
    }

    /**
     * Registers the light for shading and shows a marker of its colour where it is.
     */
    private static void addLight(final ViewPanel viewPanel, final Point3D position, final Color color,
                                 final double intensity) {
        viewPanel.getLightingManager().addLight(new LightSource(position, color, intensity));
        viewPanel.getRootShapeCollection().addShape(new LightSourceMarker(position, color));
    }
}
