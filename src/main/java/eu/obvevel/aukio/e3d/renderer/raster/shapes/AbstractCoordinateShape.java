package eu.obvevel.aukio.e3d.renderer.raster.shapes;

import eu.obvevel.aukio.e3d.geometry.Box;
import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.RenderAggregator;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A shape made of vertices that is painted on its own: a polygon, a line, a point. Keeps, per
 * vertex slot, its depth for paint ordering and its screen bounds for tile binning.
 */
public abstract class AbstractCoordinateShape extends AbstractShape {

    private static final AtomicInteger lastShapeId = new AtomicInteger();

    /**
     * Unique, increasing in creation order; breaks ties between shapes of equal depth.
     */
    public final int shapeId = lastShapeId.incrementAndGet();

    /**
     * Vertices in the shape's own coordinates.
     */
    public final List<Vertex> vertices;

    /** Per slot: mean camera-space depth, then screen bounds. */
    private final double[] slotZ = new double[3];
    private final double[] slotMinY = new double[3];
    private final double[] slotMaxY = new double[3];
    private final double[] slotMinX = new double[3];
    private final double[] slotMaxX = new double[3];

    /**
     * Creates the shape with the given number of vertices at the origin.
     */
    public AbstractCoordinateShape(final int vertexCount) {
        vertices = new ArrayList<>(vertexCount);
        for (int i = 0; i < vertexCount; i++) {
            vertices.add(new Vertex());
        }
    }

    public AbstractCoordinateShape(final Vertex... vertices) {
        this.vertices = new ArrayList<>(Arrays.asList(vertices));
    }

    /**
     * Paints the shape into the context's pixels, honouring its render area and depth pass.
     */
    public abstract void paint(RenderingContext renderingContext);

    public double getZ(final int slot) {
        return slotZ[slot];
    }

    public double getZ(final RenderingContext renderingContext) {
        return slotZ[renderingContext.vertexSlot];
    }

    public double onScreenMinX(final int slot) {
        return slotMinX[slot];
    }

    public double onScreenMaxX(final int slot) {
        return slotMaxX[slot];
    }

    public double onScreenMinY(final int slot) {
        return slotMinY[slot];
    }

    public double onScreenMaxY(final int slot) {
        return slotMaxY[slot];
    }

    /**
     * Records the slot's depth and screen bounds, as computed by the shape's transform.
     */
    public void setSlotScreenState(final int slot, final double z, final double minY,
                                   final double maxY, final double minX, final double maxX) {
        slotZ[slot] = z;
        slotMinY[slot] = minY;
        slotMaxY[slot] = maxY;
        slotMinX[slot] = minX;
        slotMaxX[slot] = maxX;
    }

    /**
     * Projects every vertex; skips the shape when it lies wholly behind the near plane, outside
     * the frustum or outside the render area, else records its slot state and queues it.
     */
    @Override
    public void transform(final TransformStack transforms, final RenderAggregator aggregator,
                          final RenderingContext renderingContext) {
        final double near = renderingContext.nearPlaneDistance;
        double sumZ = 0;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int behind = 0;
        for (final Vertex vertex : vertices) {
            vertex.calculateLocationRelativeToViewer(transforms, renderingContext);
            final Point3D camera = vertex.transformedCoordinate(renderingContext);
            sumZ += camera.z;
            if (camera.z <= near) {
                behind++;
                continue;
            }
            final Point2D screen = vertex.onScreenCoordinate(renderingContext);
            minX = Math.min(minX, screen.x);
            maxX = Math.max(maxX, screen.x);
            minY = Math.min(minY, screen.y);
            maxY = Math.max(maxY, screen.y);
        }
        if (behind == vertices.size()) return;
        if (behind > 0) {
            // Projections of points behind the viewer are meaningless; the clipped shape may
            // reach any screen edge.
            minX = minY = 0;
            maxX = renderingContext.width;
            maxY = renderingContext.height;
        }
        final double margin = screenMargin(renderingContext, sumZ / vertices.size());
        minX -= margin;
        maxX += margin;
        minY -= margin;
        maxY += margin;
        if (renderingContext.cullingStatistics != null) {
            renderingContext.cullingStatistics.shapesTested.incrementAndGet();
        }
        if (maxX < renderingContext.renderMinX || minX >= renderingContext.renderMaxX
                || maxY < renderingContext.renderMinY || minY >= renderingContext.renderMaxY) {
            if (renderingContext.cullingStatistics != null) {
                renderingContext.cullingStatistics.shapesCulled.incrementAndGet();
            }
            return;
        }
        setSlotScreenState(renderingContext.vertexSlot, sumZ / vertices.size(), minY, maxY, minX, maxX);
        aggregator.queueShapeForRendering(this);
    }

    /**
     * How far, in pixels, the painted shape reaches beyond its projected vertices at the given
     * depth; widens its screen bounds for culling and tile binning.
     */
    protected double screenMargin(final RenderingContext renderingContext, final double z) {
        return 0;
    }

    /**
     * The shape clipped against the near plane, as new vertices set in camera space for the
     * context's slot, or null when no vertex lies behind the near plane.
     */
    public List<Vertex> clippedVertices(final RenderingContext renderingContext) {
        final double near = renderingContext.nearPlaneDistance;
        boolean anyBehind = false;
        for (final Vertex vertex : vertices) {
            if (vertex.transformedCoordinate(renderingContext).z <= near) {
                anyBehind = true;
                break;
            }
        }
        if (!anyBehind) return null;
        final List<Vertex> result = new ArrayList<>(vertices.size() + 1);
        final int count = vertices.size();
        for (int i = 0; i < count; i++) {
            final Vertex a = vertices.get(i);
            final Vertex b = vertices.get((i + 1) % count);
            final Point3D ca = a.transformedCoordinate(renderingContext);
            final Point3D cb = b.transformedCoordinate(renderingContext);
            final boolean aIn = ca.z > near, bIn = cb.z > near;
            if (aIn) {
                result.add(cameraSpaceVertex(ca.x, ca.y, ca.z, a.textureCoordinate, renderingContext));
            }
            if (aIn != bIn) {
                final double t = (near - ca.z) / (cb.z - ca.z);
                Point2D texture = null;
                if (a.textureCoordinate != null && b.textureCoordinate != null) {
                    texture = new Point2D(
                            a.textureCoordinate.x + (b.textureCoordinate.x - a.textureCoordinate.x) * t,
                            a.textureCoordinate.y + (b.textureCoordinate.y - a.textureCoordinate.y) * t);
                }
                result.add(cameraSpaceVertex(ca.x + (cb.x - ca.x) * t, ca.y + (cb.y - ca.y) * t,
                        near, texture, renderingContext));
            }
        }
        return result;
    }

    private static Vertex cameraSpaceVertex(final double x, final double y, final double z,
                                            final Point2D texture,
                                            final RenderingContext renderingContext) {
        final Vertex vertex = new Vertex(new Point3D(), texture);
        vertex.setCameraSpaceCoordinate(x, y, z, renderingContext);
        return vertex;
    }

    /**
     * Moves every vertex by the given offset.
     */
    public void translate(final double dx, final double dy, final double dz) {
        for (final Vertex vertex : vertices) {
            vertex.coordinate.x += dx;
            vertex.coordinate.y += dy;
            vertex.coordinate.z += dz;
        }
    }

    @Override
    public Box getBoundingBox() {
        final Point3D min = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        final Point3D max = new Point3D(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (final Vertex vertex : vertices) {
            final Point3D p = vertex.coordinate;
            min.x = Math.min(min.x, p.x);
            min.y = Math.min(min.y, p.y);
            min.z = Math.min(min.z, p.z);
            max.x = Math.max(max.x, p.x);
            max.y = Math.max(max.y, p.y);
            max.z = Math.max(max.z, p.z);
        }
        return new Box(min, max);
    }
}
