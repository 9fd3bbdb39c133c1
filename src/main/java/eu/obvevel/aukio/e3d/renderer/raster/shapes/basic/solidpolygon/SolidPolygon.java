package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Polygon;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;

import java.util.List;

/**
 * A flat, convex polygon of one colour. The front face is the side toward which
 * (v1 - v0) x (v2 - v0) points; with back-face culling on, the other side is not drawn. With
 * shading on, the colour is lit per face by the context's lighting manager, which takes the
 * polygon's own coordinates as world coordinates: shaded polygons are built in place, not moved
 * by a composite's transform.
 */
public class SolidPolygon extends AbstractCoordinateShape {

    private volatile Color color;
    private boolean shadingEnabled;
    private boolean backfaceCulling;

    public SolidPolygon(final Point3D point1, final Point3D point2, final Point3D point3,
                        final Color color) {
        this(new Point3D[]{point1, point2, point3}, color);
    }

    /**
     * The points are kept by reference as the vertex coordinates.
     */
    public SolidPolygon(final Point3D[] points, final Color color) {
        super(toVertices(points));
        this.color = color;
    }

    private static Vertex[] toVertices(final Point3D[] points) {
        final Vertex[] vertices = new Vertex[points.length];
        for (int i = 0; i < points.length; i++) {
            vertices[i] = new Vertex(points[i]);
        }
        return vertices;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(final Color color) {
        this.color = color;
    }

    public boolean isShadingEnabled() {
        return shadingEnabled;
    }

    public void setShadingEnabled(final boolean shadingEnabled) {
        this.shadingEnabled = shadingEnabled;
    }

    public void setBackfaceCulling(final boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    /**
     * Unit front-face normal in the polygon's own coordinates.
     */
    public Point3D getNormal() {
        final Point3D a = vertices.get(0).coordinate;
        return vertices.get(1).coordinate.withSubtracted(a)
                .cross(vertices.get(2).coordinate.withSubtracted(a)).withNormalized();
    }

    /**
     * Mean of the vertices in the polygon's own coordinates.
     */
    public Point3D getCenter() {
        final Point3D center = new Point3D();
        for (final Vertex vertex : vertices) center.add(vertex.coordinate);
        return center.withMultiplied(1.0 / vertices.size());
    }

    @Override
    public void paint(final RenderingContext renderingContext) {
        final Color base = color;
        // Opaque polygons draw in depth pass 1, translucent ones in the later pass; picking looks
        // at every pass.
        final boolean otherPass = (renderingContext.depthPass == 1) == (base.a < 255);
        final boolean picking = mouseInteractionController != null && renderingContext.getMouseEvent() != null;
        if (otherPass && !picking) return;
        final List<Vertex> clipped = clippedVertices(renderingContext);
        final List<Vertex> polygon = clipped == null ? vertices : clipped;
        if (polygon.size() < 3) return;

        final Point2D p0 = polygon.get(0).onScreenCoordinate(renderingContext);
        if (picking) {
            for (int i = 1; i + 1 < polygon.size(); i++) {
                if (Polygon.pointWithinPolygon(renderingContext.getMouseEvent().coordinate, p0,
                        polygon.get(i).onScreenCoordinate(renderingContext),
                        polygon.get(i + 1).onScreenCoordinate(renderingContext))) {
                    renderingContext.setCurrentObjectUnderMouseCursor(mouseInteractionController);
                    break;
                }
            }
        }

        if (otherPass) return;

        Color paintColor = base;
        if (shadingEnabled && renderingContext.lightingManager != null) {
            paintColor = new Color(0, 0, 0);
            renderingContext.lightingManager.shade(this, getCenter(), getNormal(), base, paintColor);
        }
        final int argb = paintColor.toInt();
        final double zw0 = 1.0 / polygon.get(0).transformedCoordinate(renderingContext).z;
        for (int i = 1; i + 1 < polygon.size(); i++) {
            final Vertex v1 = polygon.get(i), v2 = polygon.get(i + 1);
            final Point2D p1 = v1.onScreenCoordinate(renderingContext);
            final Point2D p2 = v2.onScreenCoordinate(renderingContext);
            if (backfaceCulling && (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y) >= 0) {
                continue;
            }
            fillTriangle(renderingContext, p0.x, p0.y, zw0, p1.x, p1.y,
                    1.0 / v1.transformedCoordinate(renderingContext).z, p2.x, p2.y,
                    1.0 / v2.transformedCoordinate(renderingContext).z, argb);
        }
    }

    /**
     * Fills a screen triangle with one colour, depth tested, within the context's render area.
     * Depth is given as 1/z per corner. An opaque colour writes depth (except in depth pass 2);
     * a translucent one is blended over what is there and leaves depth alone.
     */
    public static void fillTriangle(final RenderingContext ctx,
                                    final double x1, final double y1, final double zw1,
                                    final double x2, final double y2, final double zw2,
                                    final double x3, final double y3, final double zw3,
                                    final int argb) {
        final double area = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
        if (area == 0 || Double.isNaN(area)) return;
        // 1/z is linear in screen space: zw = zw1 + dzdx * (x - x1) + dzdy * (y - y1).
        final double dzdx = ((zw2 - zw1) * (y3 - y1) - (zw3 - zw1) * (y2 - y1)) / area;
        final double dzdy = ((zw3 - zw1) * (x2 - x1) - (zw2 - zw1) * (x3 - x1)) / area;

        final int yTop = Math.max(ctx.renderMinY, (int) Math.ceil(Math.min(y1, Math.min(y2, y3))));
        final int yBottom = Math.min(ctx.renderMaxY - 1, (int) Math.floor(Math.max(y1, Math.max(y2, y3))));
        final int alpha = argb >>> 24;
        final boolean opaque = alpha == 255;
        final boolean writeDepth = opaque && ctx.depthPass != 2;
        final int srcR = argb >> 16 & 0xFF, srcG = argb >> 8 & 0xFF, srcB = argb & 0xFF;
        final int[] pixels = ctx.pixels;
        final float[] depth = ctx.depth;
        final double[] xs = {x1, x2, x3}, ys = {y1, y2, y3};
        for (int y = yTop; y <= yBottom; y++) {
            double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
            for (int e = 0; e < 3; e++) {
                final double ax = xs[e], ay = ys[e], bx = xs[(e + 1) % 3], by = ys[(e + 1) % 3];
                if ((y < ay) == (y < by) && y != ay && y != by) continue;
                if (ay == by) {
                    if (y == ay) {
                        left = Math.min(left, Math.min(ax, bx));
                        right = Math.max(right, Math.max(ax, bx));
                    }
                    continue;
                }
                if (y < Math.min(ay, by) || y > Math.max(ay, by)) continue;
                final double x = ax + (bx - ax) * (y - ay) / (by - ay);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
            if (left > right) continue;
            final int xStart = Math.max(ctx.renderMinX, (int) Math.ceil(left));
            final int xEnd = Math.min(ctx.renderMaxX - 1, (int) Math.floor(right));
            int offset = y * ctx.width + xStart;
            double zw = zw1 + dzdx * (xStart - x1) + dzdy * (y - y1);
            for (int x = xStart; x <= xEnd; x++, offset++, zw += dzdx) {
                if (zw > depth[offset] - RenderingContext.DEPTH_MARGIN_DZ * zw * zw) {
                    if (opaque) {
                        pixels[offset] = argb & 0xFFFFFF;
                        if (writeDepth) depth[offset] = (float) zw;
                    } else {
                        final int dest = pixels[offset];
                        final int destR = dest >> 16 & 0xFF, destG = dest >> 8 & 0xFF, destB = dest & 0xFF;
                        pixels[offset] = (destR + (alpha * (srcR - destR) >> 8)) << 16
                                | (destG + (alpha * (srcG - destG) >> 8)) << 8
                                | (destB + (alpha * (srcB - destB) >> 8));
                    }
                }
            }
        }
    }
}
