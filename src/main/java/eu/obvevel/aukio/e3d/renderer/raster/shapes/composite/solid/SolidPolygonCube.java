package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * A solid cube around a centre point.
 */
public class SolidPolygonCube extends SolidPolygonRectangularBox {

    /**
     * @param size half the edge length: the cube reaches this far from the centre each way
     */
    public SolidPolygonCube(final Point3D center, final double size, final Color color) {
        super(new Point3D(center.x - size, center.y - size, center.z - size),
                new Point3D(center.x + size, center.y + size, center.z + size), color);
    }
}
