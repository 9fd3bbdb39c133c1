/*
 * Draws a line as a screen-space quadrilateral made of two triangles. At each end the band is as
 * wide as the world width projected at that end's depth, so a receding line tapers. Ends behind
 * the near plane are clipped first.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;

import java.util.List;

/**
 * A straight line between two points, drawn as a band of the given world width that always
 * faces the viewer; at least one pixel wide.
 */
public class Line extends AbstractCoordinateShape {

    private volatile Color color;
    private final double width;

    public Line(final Point3D point1, final Point3D point2, final Color color, final double width) {
        super(new Vertex(point1), new Vertex(point2));
        this.color = color;
        this.width = width;
    }

    public void setColor(final Color color) {
        this.color = color;
    }

    @Override
    protected double screenMargin(final RenderingContext renderingContext, final double z) {
        return Math.max(0.5, width * renderingContext.projectionScale / z / 2) + 1;
    }

    @Override
    public void paint(final RenderingContext renderingContext) {
        // The colour is read once, so one paint uses one colour even if setColor runs meanwhile.
        final Color current = color;
        // Opaque lines draw in depth pass 1, and translucent lines draw only in the other passes.
        if ((renderingContext.depthPass == 1) == (current.a < 255)) return;
        final List<Vertex> clipped = clippedVertices(renderingContext);
        final List<Vertex> ends = clipped == null ? vertices : clipped;
        // When both ends are behind the near plane, the clipped list is empty and nothing is
        // drawn.
        if (ends.size() < 2) return;
        final Vertex a = ends.get(0), b = ends.get(1);
        final Point2D pa = a.onScreenCoordinate(renderingContext);
        final Point2D pb = b.onScreenCoordinate(renderingContext);
        final double za = a.transformedCoordinate(renderingContext).z;
        final double zb = b.transformedCoordinate(renderingContext).z;
        final double dx = pb.x - pa.x, dy = pb.y - pa.y;
        final double length = Math.sqrt(dx * dx + dy * dy);
        // Both ends project to the same point, so the band has no direction.
        if (length == 0) return;
        // Unit normal of the band in screen space, scaled by half the width at each end.
        final double nx = -dy / length, ny = dx / length;
        // This is the half width in pixels, at least 0.5 so the line is at least one pixel wide.
        // Example: width 2, projectionScale 600 and z 300 give 2.
        final double ha = Math.max(0.5, width * renderingContext.projectionScale / za / 2);
        final double hb = Math.max(0.5, width * renderingContext.projectionScale / zb / 2);
        final int argb = current.toInt();
        // The two triangles share a diagonal of the band. Each corner carries its end's 1/z, so
        // depth is interpolated across the band.
        SolidPolygon.fillTriangle(renderingContext,
                pa.x + nx * ha, pa.y + ny * ha, 1 / za,
                pb.x + nx * hb, pb.y + ny * hb, 1 / zb,
                pb.x - nx * hb, pb.y - ny * hb, 1 / zb, argb);
        SolidPolygon.fillTriangle(renderingContext,
                pa.x + nx * ha, pa.y + ny * ha, 1 / za,
                pb.x - nx * hb, pb.y - ny * hb, 1 / zb,
                pa.x - nx * ha, pa.y - ny * ha, 1 / za, argb);
    }
}
