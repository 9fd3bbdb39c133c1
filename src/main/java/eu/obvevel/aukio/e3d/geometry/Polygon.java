package eu.obvevel.aukio.e3d.geometry;

/**
 * Tests on polygons in screen space.
 */
public final class Polygon {

    private Polygon() {
    }

    /**
     * True when the point lies inside the triangle (or on its edge), whatever its winding.
     */
    public static boolean pointWithinPolygon(final Point2D point, final Point2D p1,
                                             final Point2D p2, final Point2D p3) {
        final double d1 = side(point, p1, p2);
        final double d2 = side(point, p2, p3);
        final double d3 = side(point, p3, p1);
        final boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        final boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    private static double side(final Point2D p, final Point2D a, final Point2D b) {
        return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
    }
}
