package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * Width and colour shared by lines; makes lines of that look.
 */
public class LineAppearance {

    private final double lineWidth;
    private final Color color;

    /**
     * @param lineWidth width in world units
     */
    public LineAppearance(final double lineWidth, final Color color) {
        this.lineWidth = lineWidth;
        this.color = color;
    }

    public Line getLine(final Point3D point1, final Point3D point2) {
        return new Line(point1, point2, color, lineWidth);
    }
}
