package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.math.TransformStack;

/**
 * Represents a vertex in 3D space with transformations for
 * perspective projection and lighting.
 * All data is stored directly in this Vertex, making it self-contained.
 * <p>
 * Uses multiple slots with instance fields
 * + transformCycleId validation to skip redundant transformations.
 * Slot selection is driven by RenderingContext.vertexSlot
 * (0, 1, anything else selects slot 2).
 */
public class Vertex {

    // === STORED VERTEX DATA ===

    /**
     * Coordinate (e.g. coordinate within a model).
     */
    public Point3D coordinate;

    // === PER-SLOT TRANSFORM DATA ===

    /**
     * Transformed coordinate (after projection matrix applied) — slot 0.
     */
    private final Point3D transformedCoordinate0 = new Point3D();
    /**
     * Transformed coordinate (after projection matrix applied) — slot 1.
     */
    private final Point3D transformedCoordinate1 = new Point3D();
    /**
     * Transformed coordinate (after projection matrix applied) — slot 2.
     */
    private final Point3D transformedCoordinate2 = new Point3D();
    /**
     * Final screen coordinate — slot 0.
     */
    private final Point2D onScreenCoordinate0 = new Point2D();
    /**
     * Final screen coordinate — slot 1.
     */
    private final Point2D onScreenCoordinate1 = new Point2D();
    /**
     * Final screen coordinate — slot 2.
     */
    private final Point2D onScreenCoordinate2 = new Point2D();
    /**
     * Optional texture coordinate.
     */
    public Point2D textureCoordinate;

    /**
     * Optional surface normal for lighting calculations.
     */
    public Point3D normal;

    /**
     * Per-slot transform cycle IDs for transform caching.
     */
    private long lastTransformCycle0 = -1;
    /**
     * Starting at -1 makes the first call for each slot run the transform, unless the context's
     * transformCycleId is itself -1.
     */
    private long lastTransformCycle1 = -1;
    private long lastTransformCycle2 = -1;

    /**
     * Creates a vertex at origin with no texture coordinates.
     */
    public Vertex() {
        this(new Point3D());
    }

    /**
     * Creates a vertex at the given coordinate.
     *
     * @param coordinate coordinate (e.g. coordinate within a model).
     */
    public Vertex(final Point3D coordinate) {
        this(coordinate, null);
    }

    /**
     * @param coordinate        coordinate (e.g. coordinate within a model).
     * @param textureCoordinate Optional texture coordinate.
     */
    public Vertex(final Point3D coordinate,
                  final Point2D textureCoordinate) {
        // Both points are stored by reference, so later changes to the caller's objects move this
        // vertex.
        this.coordinate = coordinate;
        this.textureCoordinate = textureCoordinate;
    }

    /**
     * Returns the transformed coordinate for the current vertex slot.
     */
    public Point3D transformedCoordinate(final RenderingContext ctx) {
        // Any slot value other than 0 or 1, including negatives, selects slot 2, matching the
        // default branch of the switch statements.
        final int slot = ctx.vertexSlot;
        if (slot == 0) return transformedCoordinate0;
        if (slot == 1) return transformedCoordinate1;
        return transformedCoordinate2;
    }

    /**
     * Returns the on-screen coordinate for the current vertex slot.
     */
    public Point2D onScreenCoordinate(final RenderingContext ctx) {
        final int slot = ctx.vertexSlot;
        if (slot == 0) return onScreenCoordinate0;
        if (slot == 1) return onScreenCoordinate1;
        return onScreenCoordinate2;
    }

    /**
     * Calculates vertex position relative to camera using TransformStack.
     * Skips the work if this slot was already transformed in the current transformCycleId.
     *
     * @param transforms The TransformStack to apply to the coordinate
     */
    public void calculateLocationRelativeToViewer(final TransformStack transforms, final RenderingContext ctx) {
        final Point3D tc;
        final Point2D osc;
        switch (ctx.vertexSlot) {
            case 0:
                // The id is recorded before transforming. An early return leaves the values from
                // the first call in this cycle, so changing the transform stack without a new id
                // has no effect.
                if (lastTransformCycle0 == ctx.transformCycleId) return;
                lastTransformCycle0 = ctx.transformCycleId;
                tc = transformedCoordinate0;
                osc = onScreenCoordinate0;
                break;
            case 1:
                if (lastTransformCycle1 == ctx.transformCycleId) return;
                lastTransformCycle1 = ctx.transformCycleId;
                tc = transformedCoordinate1;
                osc = onScreenCoordinate1;
                break;
            default:
                if (lastTransformCycle2 == ctx.transformCycleId) return;
                lastTransformCycle2 = ctx.transformCycleId;
                tc = transformedCoordinate2;
                osc = onScreenCoordinate2;
                break;
        }

        // Apply transformation to coordinate
        transforms.transform(coordinate, tc);

        // Project onto the screen
        osc.x = (tc.x / tc.z) * ctx.projectionScale;
        // This is the perspective divide. For example, x 2, z 4 and scale 100 give 50 before
        // centering. A z of zero gives infinity or NaN rather than an exception.
        osc.y = (tc.y / tc.z) * ctx.projectionScale;
        // Centering is added after scaling because the center is in screen units. The stereo
        // offset then shifts only x.
        osc.add(ctx.centerCoordinate);
        osc.x += ctx.stereoViewportOffsetX;
    }

    /**
     * Sets the camera-space coordinate directly and projects onto screen.
     */
    public void setCameraSpaceCoordinate(final double x, final double y, final double z, final RenderingContext ctx) {
        final Point3D tc;
        final Point2D osc;
        switch (ctx.vertexSlot) {
            case 0:
                tc = transformedCoordinate0;
                osc = onScreenCoordinate0;
                break;
            case 1:
                tc = transformedCoordinate1;
                osc = onScreenCoordinate1;
                break;
            default:
                tc = transformedCoordinate2;
                osc = onScreenCoordinate2;
                break;
        }
        // The slot's cycle id is left unchanged. A later calculateLocationRelativeToViewer in a
        // different cycle overwrites these values, but one in the same cycle keeps them.
        tc.x = x;
        tc.y = y;
        tc.z = z;

        osc.x = (x / z) * ctx.projectionScale;
        osc.y = (y / z) * ctx.projectionScale;
        osc.add(ctx.centerCoordinate);
        osc.x += ctx.stereoViewportOffsetX;
    }

    /**
     * Creates a deep copy of this vertex.
     */
    @Override
    public Vertex clone() {
        // Only the coordinate, the texture coordinate and the normal are copied. The copy's slots
        // start untransformed, with cycle ids of -1.
        final Vertex copy = new Vertex(
                new Point3D(coordinate),
                textureCoordinate != null ? new Point2D(textureCoordinate) : null);
        if (normal != null) {
            copy.normal = new Point3D(normal);
        }

        return copy;
    }

    /**
     * Flips the normal vector direction by negating all components.
     * <p>
     * Creates a new normal instead of mutating the existing one.
     * If normal is null, this method does nothing.
     */
    public void flip() {
        if (normal != null) {
            normal = normal.withNegated();
        }
    }

    /**
     * Linearly interpolates between this vertex and another vertex.
     * Creates a new interpolated vertex located between the original vertices.
     *
     * @param otherVertex Another vertex to move toward.
     * @param alpha       Percentage of movement (range 0-1).
     * @return New interpolated vertex.
     */
    public Vertex interpolate(final Vertex otherVertex, final double alpha) {
        // Interpolate position
        final Vertex interpolated = new Vertex(
                coordinate.interpolate(otherVertex.coordinate, alpha),
                (this.textureCoordinate != null && otherVertex.textureCoordinate != null)
                        ? new Point2D(
                        this.textureCoordinate.x + (otherVertex.textureCoordinate.x - this.textureCoordinate.x) * alpha,
                        this.textureCoordinate.y + (otherVertex.textureCoordinate.y - this.textureCoordinate.y) * alpha)
                        : null);

        // Interpolate normal if both vertices have one
        if (normal != null && otherVertex.normal != null)
            interpolated.normal = normal.interpolate(otherVertex.normal, alpha);

        // The texture coordinate and the normal are set only when both vertices have one;
        // otherwise they stay null. Alpha is not clamped. For example, u from 0.2 to 0.6 with
        // alpha 0.25 gives 0.3.
        return interpolated;
    }

}
