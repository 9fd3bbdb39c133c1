package eu.obvevel.aukio.e3d.geometry;

/**
 * A point or a vector in 3D space. Operations named {@code with...} return a new point; the
 * others change this point in place and return it for chaining.
 */
public class Point3D {

    public double x, y, z;

    public Point3D() {
    }

    public Point3D(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the coordinates of the given point.
     */
    public Point3D(final Point3D source) {
        this(source.x, source.y, source.z);
    }

    public static Point3D point(final double x, final double y, final double z) {
        return new Point3D(x, y, z);
    }

    public static Point3D origin() {
        return new Point3D();
    }

    /**
     * Copies the coordinates of the given point into this one.
     */
    public Point3D set(final Point3D source) {
        x = source.x;
        y = source.y;
        z = source.z;
        return this;
    }

    public Point3D add(final Point3D other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Point3D withAdded(final Point3D other) {
        return new Point3D(x + other.x, y + other.y, z + other.z);
    }

    public Point3D withSubtracted(final Point3D other) {
        return new Point3D(x - other.x, y - other.y, z - other.z);
    }

    public Point3D withMultiplied(final double factor) {
        return new Point3D(x * factor, y * factor, z * factor);
    }

    public Point3D withNegated() {
        return new Point3D(-x, -y, -z);
    }

    /**
     * Unit vector of the same direction; a zero vector stays zero.
     */
    public Point3D withNormalized() {
        final double length = getVectorLength();
        return length == 0 ? new Point3D() : withMultiplied(1 / length);
    }

    public double dot(final Point3D other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Point3D cross(final Point3D other) {
        return new Point3D(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    /**
     * Point between this one (alpha 0) and the other (alpha 1).
     */
    public Point3D interpolate(final Point3D other, final double alpha) {
        return new Point3D(
                x + (other.x - x) * alpha,
                y + (other.y - y) * alpha,
                z + (other.z - z) * alpha);
    }

    public double getVectorLength() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double getDistanceTo(final Point3D other) {
        final double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() {
        return "Point3D{x=" + x + ", y=" + y + ", z=" + z + '}';
    }
}
