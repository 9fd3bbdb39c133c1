/*
 * Draws one point as a round glow. The transform pass projects its single vertex, and screenMargin
 * widens the culling bounds to the disc's radius. Paint then blends a disc that fades
 * quadratically into pixels where nothing nearer is stored; it reads the depth buffer but never
 * writes it.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;

/**
 * A glowing dot: a disc that faces the viewer, bright at its centre and fading to nothing at
 * its rim. Blended over what lies behind it.
 */
public class GlowingPoint extends AbstractCoordinateShape {

    private final double size;
    private final Color color;

    /**
     * @param size diameter in world units
     */
    public GlowingPoint(final Point3D location, final double size, final Color color) {
        super(new Vertex(location));
        this.size = size;
        this.color = color;
    }

    @Override
    protected double screenMargin(final RenderingContext renderingContext, final double z) {
        // This is the same radius paint uses, plus one pixel for rounding. Example: size 30,
        // projectionScale 600 and z 100 give 30 * 600 / 100 / 2 = 90, so the margin is 91.
        return Math.max(1, size * renderingContext.projectionScale / z / 2) + 1;
    }

    @Override
    public void paint(final RenderingContext renderingContext) {
        // Glows are only ever blended, so they skip depth pass 1.
        if (renderingContext.depthPass == 1) return;
        final Vertex center = vertices.get(0);
        final double z = center.transformedCoordinate(renderingContext).z;
        if (z <= renderingContext.nearPlaneDistance) return;
        final Point2D screen = center.onScreenCoordinate(renderingContext);
        final double radius = Math.max(1, size * renderingContext.projectionScale / z / 2);
        // This is a float so it can be compared with the float depth buffer; a larger 1/z is
        // nearer.
        final float zw = (float) (1 / z);
        final int minX = Math.max(renderingContext.renderMinX, (int) Math.floor(screen.x - radius));
        final int maxX = Math.min(renderingContext.renderMaxX - 1, (int) Math.ceil(screen.x + radius));
        final int minY = Math.max(renderingContext.renderMinY, (int) Math.floor(screen.y - radius));
        final int maxY = Math.min(renderingContext.renderMaxY - 1, (int) Math.ceil(screen.y + radius));
        final int[] pixels = renderingContext.pixels;
        final float[] depth = renderingContext.depth;
        for (int y = minY; y <= maxY; y++) {
            final double dy = (y - screen.y) / radius;
            int offset = y * renderingContext.width + minX;
            for (int x = minX; x <= maxX; x++, offset++) {
                final double dx = (x - screen.x) / radius;
                final double distance = Math.sqrt(dx * dx + dy * dy);
                // A pixel is left alone if it lies outside the unit disc or if something at least
                // as near is already drawn there.
                if (distance >= 1 || zw <= depth[offset]) continue;
                // At half the radius the glow is 0.25, so alpha is a quarter of the colour's
                // alpha.
                final double glow = (1 - distance) * (1 - distance);
                final int alpha = (int) (color.a * glow);
                final int dest = pixels[offset];
                final int destR = dest >> 16 & 0xFF, destG = dest >> 8 & 0xFF, destB = dest & 0xFF;
                // Each channel moves toward the colour by alpha / 256, and the written pixel has
                // no alpha bits.
                pixels[offset] = (destR + (alpha * (color.r - destR) >> 8)) << 16
                        | (destG + (alpha * (color.g - destG) >> 8)) << 8
                        | (destB + (alpha * (color.b - destB) >> 8));
            }
        }
    }
}
