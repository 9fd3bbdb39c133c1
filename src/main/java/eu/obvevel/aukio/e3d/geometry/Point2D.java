package eu.obvevel.aukio.e3d.geometry;

/**
 * A point or a vector on a plane: screen or texture coordinates.
 */
public class Point2D {

    public double x, y;

    public Point2D() {
    }

    public Point2D(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the coordinates of the given point.
     */
    public Point2D(final Point2D source) {
        this(source.x, source.y);
    }

    public Point2D add(final Point2D other) {
        x += other.x;
        y += other.y;
        return this;
    }

    public double getDistanceTo(final Point2D other) {
        final double dx = x - other.x, dy = y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        return "Point2D{x=" + x + ", y=" + y + '}';
    }
}
