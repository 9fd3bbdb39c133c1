package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Rectangle;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * A flat grid of lines over a rectangle in the local XY plane, placed by its transform.
 */
public class Grid2D extends AbstractCompositeShape {

    /**
     * @param divisionsX cells across the rectangle's width
     * @param divisionsY cells across its height
     */
    public Grid2D(final Transform transform, final Rectangle rectangle, final int divisionsX,
                  final int divisionsY, final LineAppearance appearance) {
        super(transform);
        final double x0 = rectangle.p1.x, y0 = rectangle.p1.y, x1 = rectangle.p2.x, y1 = rectangle.p2.y;
        for (int i = 0; i <= divisionsX; i++) {
            final double x = x0 + (x1 - x0) * i / divisionsX;
            addShape(appearance.getLine(new Point3D(x, y0, 0), new Point3D(x, y1, 0)));
        }
        for (int i = 0; i <= divisionsY; i++) {
            final double y = y0 + (y1 - y0) * i / divisionsY;
            addShape(appearance.getLine(new Point3D(x0, y, 0), new Point3D(x1, y, 0)));
        }
    }
}
