package eu.obvevel.aukio.e3d.geometry;

/**
 * Axis-aligned rectangle on a plane between two corner points.
 */
public class Rectangle {

    public final Point2D p1;
    public final Point2D p2;

    /**
     * A square of the given side, centred on the origin.
     */
    public Rectangle(final double size) {
        this(new Point2D(-size / 2, -size / 2), new Point2D(size / 2, size / 2));
    }

    public Rectangle(final Point2D p1, final Point2D p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
