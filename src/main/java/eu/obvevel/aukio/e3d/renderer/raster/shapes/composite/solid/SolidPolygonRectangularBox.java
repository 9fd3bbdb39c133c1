package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * An axis-aligned solid box between two opposite corners, made of six four-cornered faces whose
 * front sides point outward.
 */
public class SolidPolygonRectangularBox extends AbstractCompositeShape {

    public SolidPolygonRectangularBox(final Point3D corner1, final Point3D corner2, final Color color) {
        final double x0 = Math.min(corner1.x, corner2.x), x1 = Math.max(corner1.x, corner2.x);
        final double y0 = Math.min(corner1.y, corner2.y), y1 = Math.max(corner1.y, corner2.y);
        final double z0 = Math.min(corner1.z, corner2.z), z1 = Math.max(corner1.z, corner2.z);
        // Each face as a, b, c, d with (b - a) x (c - a) pointing out of the box.
        addFace(color, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -Z
        addFace(color, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +Z
        addFace(color, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -X
        addFace(color, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +X
        addFace(color, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -Y
        addFace(color, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // +Y
    }

    private void addFace(final Color color, final double... c) {
        addShape(new SolidPolygon(new Point3D[]{new Point3D(c[0], c[1], c[2]), new Point3D(c[3], c[4], c[5]),
                new Point3D(c[6], c[7], c[8]), new Point3D(c[9], c[10], c[11])}, color));
    }
}
