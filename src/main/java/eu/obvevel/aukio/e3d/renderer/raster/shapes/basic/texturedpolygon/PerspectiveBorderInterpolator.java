package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Point2D;

/**
 * Iterates over a straight line between two points, calculates interpolated
 * values at every point. Works like an iterator: values get updated
 * at every jump to the next row Y coordinate.
 */
public class PerspectiveBorderInterpolator {

    private static final double EPSILON = 0.0001;
    private Point2D p1, p2;
    private double height, width;

    private double su1, su2, sv1, sv2, sw1, sw2;
    private double suSpan, svSpan, swSpan;
    /** Camera-space z·w, interpolated linearly in screen space (see {@link #getZW()}). */
    private double zw1, zw2, zwSpan;

    private int currentY;

    public void setPoints(final Point2D screenPoint1, final Point2D screenPoint2,
                          final double su1, final double sv1, final double sw1,
                          final double su2, final double sv2, final double sw2) {

        // Points are held by reference, but height and width are taken once here. Moving the
        // points afterwards mixes old spans with new positions unless setPoints is called again.
        p1 = screenPoint1;
        p2 = screenPoint2;

        this.su1 = su1;
        this.sv1 = sv1;
        this.sw1 = sw1;
        this.su2 = su2;
        this.sv2 = sv2;
        this.sw2 = sw2;

        // Height is negative when p2 lies above p1. The t ratio still runs from 0 at p1 to 1 at
        // p2.
        height = p2.y - p1.y;
        width = p2.x - p1.x;

        suSpan = su2 - su1;
        svSpan = sv2 - sv1;
        swSpan = sw2 - sw1;
    }

    public boolean containsY(final int y) {

        final double minY = Math.min(p1.y, p2.y);
        final double maxY = Math.max(p1.y, p2.y);

        // Both ends are inclusive, so a row through a shared vertex matches both adjoining edges.
        return y >= minY && y <= maxY;
    }

    private double interpolationT() {
        // With p1.y = 10, height = 10 and currentY = 15, t = 0.5. It is not clamped, so rows
        // outside the edge give t outside 0..1.
        return (currentY - p1.y) / height;
    }

    public double getSU() {
        // A near-horizontal edge would divide by almost zero, so the midpoint of both ends is used
        // instead.
        if (Math.abs(height) < EPSILON)
            return (su1 + su2) / 2;
        return su1 + interpolationT() * suSpan;
    }

    public double getSV() {
        if (Math.abs(height) < EPSILON)
            return (sv1 + sv2) / 2;
        return sv1 + interpolationT() * svSpan;
    }

    public double getSW() {
        if (Math.abs(height) < EPSILON)
            return (sw1 + sw2) / 2;
        return sw1 + interpolationT() * swSpan;
    }

    /**
     * Associates a camera-space z{@code ·}w pair with this edge's two endpoints,
     * so the edge carries z{@code ·}w the same way it carries su/sv/sw.
     */
    public void setPointsZW(final double zw1, final double zw2) {
        // Set separately from setPoints. If it is skipped, the z·w of the previously configured
        // edge is reused.
        this.zw1 = zw1;
        this.zw2 = zw2;
        this.zwSpan = zw2 - zw1;
    }

    /**
     * Interpolated z{@code ·}w at the current row, linear in screen space
     * like su/sv/sw.
     */
    public double getZW() {
        if (Math.abs(height) < EPSILON)
            return (zw1 + zw2) / 2;
        return zw1 + interpolationT() * zwSpan;
    }

    public int getX() {
        if (Math.abs(height) < EPSILON)
            return (int) Math.round((p1.x + p2.x) / 2);
        // Rounded to the nearest whole pixel column.
        return (int) Math.round(p1.x + width * (currentY - p1.y) / height);
    }

    public void setCurrentY(final int y) {
        currentY = y;
    }

}
