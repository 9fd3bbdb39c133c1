package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Point2D;

/**
 * Iterates over a straight line between two points, calculates interpolated
 * values at every point. Works like an iterator: values get updated
 * at every jump to the next row Y coordinate.
 */
public class PolygonBorderInterpolator {

    private static final double EPSILON = 0.0001;
    /**
     * Endpoints are left package-visible. containsY and getX need setPoints to have run first.
     */
    Point2D p1, p2;
    private double height, width;

    private Point2D texturePoint1, texturePoint2;
    private double textureWidth, textureHeight;

    private int currentY;

    /**
     * Camera-space z·w at the edge endpoints, interpolated linearly down the
     * edge like the texture coordinates.
     */
    private double zw1, zw2;
    private double zwSpan;

    public boolean containsY(final int y) {

        final double minY = Math.min(p1.y, p2.y);
        final double maxY = Math.max(p1.y, p2.y);

        // Inclusive at both ends, so a scanline through a vertex shared by two edges belongs to
        // both.
        return y >= minY && y <= maxY;
    }

    public double getTX() {
        // Edges flatter than EPSILON would divide by almost zero, so the average of both texture
        // points is returned.
        if (Math.abs(height) < EPSILON)
            return (texturePoint1.x + texturePoint2.x) / 2;

        // t is 0 at p1.y and 1 at p2.y. For example, p1.y = 4, height = 8 and currentY = 6 give t
        // = 0.25. It is not clamped.
        final double t = (currentY - p1.y) / height;

        return texturePoint1.x + t * textureWidth;
    }

    public double getTY() {
        if (Math.abs(height) < EPSILON)
            return (texturePoint1.y + texturePoint2.y) / 2;

        final double t = (currentY - p1.y) / height;

        return texturePoint1.y + t * textureHeight;
    }

    public int getX() {
        if (Math.abs(height) < EPSILON)
            return (int) Math.round((p1.x + p2.x) / 2);
        return (int) Math.round(p1.x + width * (currentY - p1.y) / height);
    }

    public void setCurrentY(final int y) {
        currentY = y;
    }


    public void setPoints(final Point2D screenPoint1, final Point2D screenPoint2, final Point2D texturePoint1, final Point2D texturePoint2) {

        p1 = screenPoint1;
        p2 = screenPoint2;

        this.texturePoint1 = texturePoint1;
        this.texturePoint2 = texturePoint2;

        // Spans are captured here while the points stay referenced. Call setPoints again if the
        // points move.
        height = p2.y - p1.y;
        width = p2.x - p1.x;

        textureWidth = texturePoint2.x - texturePoint1.x;
        textureHeight = texturePoint2.y - texturePoint1.y;
    }

    /**
     * Supplies this edge's endpoint z·w values; set alongside {@link #setPoints}.
     */
    public void setPointsZW(final double zw1, final double zw2) {
        // Not reset by setPoints. Without this call, the previous edge's z·w values remain in
        // effect.
        this.zw1 = zw1;
        this.zw2 = zw2;
        this.zwSpan = zw2 - zw1;
    }

    /**
     * Interpolated z·w at the current scanline, linear in screen space like
     * the texture coordinates.
     */
    public double getZW() {
        // Same flat-edge fallback as the texture getters: the mean of both endpoint values.
        if (Math.abs(height) < EPSILON)
            return (zw1 + zw2) / 2;
        final double t = (currentY - p1.y) / height;
        return zw1 + t * zwSpan;
    }

}
