package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base;

import eu.obvevel.aukio.e3d.geometry.Box;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderAggregator;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.Line;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A shape made of other shapes, placed by its own transform. Sub-shapes can be put into named
 * groups that are shown, hidden or removed together.
 */
public class AbstractCompositeShape extends AbstractShape {

    /**
     * Bumped whenever any composite's list of shapes changes, so that those who collect the
     * rendered shapes (the global-illumination solver) know to collect again.
     */
    private static final AtomicInteger globalRenderListVersion = new AtomicInteger();

    /**
     * Transform weight handed to one worker task when the root composite fans out.
     */
    private static final int TASK_WEIGHT = 512;

    private final List<SubShape> subShapesRegistry = new ArrayList<>();

    /** Snapshot of the registry that the transform iterates; rebuilt after changes. */
    private volatile SubShape[] subShapesCache;
    private volatile boolean cacheNeedsRebuild = true;

    /** Bounds of the coordinate shapes among the sub-shapes; null until computed. */
    private volatile Box ownShapesBounds;

    private Transform transform;
    private boolean rootComposite;

    public AbstractCompositeShape() {
        this(new Transform());
    }

    /**
     * @param location the composite's origin; kept by reference
     */
    public AbstractCompositeShape(final Point3D location) {
        this(new Transform(location));
    }

    public AbstractCompositeShape(final Transform transform) {
        this.transform = transform;
    }

    public static int getGlobalRenderListVersion() {
        return globalRenderListVersion.get();
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(final Transform transform) {
        this.transform = transform;
    }

    /**
     * The root composite of a scene hands the transform of its sub-shapes out to the
     * context's worker threads.
     */
    public void setRootComposite(final boolean rootComposite) {
        this.rootComposite = rootComposite;
    }

    public void addShape(final AbstractShape shape) {
        addShape(shape, null);
    }

    public synchronized void addShape(final AbstractShape shape, final String groupId) {
        final SubShape subShape = new SubShape(shape);
        subShape.setGroup(groupId);
        subShapesRegistry.add(subShape);
        setCacheNeedsRebuild(true);
    }

    /**
     * The live list of sub-shapes. Whoever changes it calls {@link #setCacheNeedsRebuild}.
     */
    public List<SubShape> getSubShapesRegistry() {
        return subShapesRegistry;
    }

    public void setCacheNeedsRebuild(final boolean needsRebuild) {
        cacheNeedsRebuild = needsRebuild;
        if (needsRebuild) {
            ownShapesBounds = null;
            globalRenderListVersion.incrementAndGet();
        }
    }

    private synchronized SubShape[] subShapes() {
        if (cacheNeedsRebuild || subShapesCache == null) {
            subShapesCache = subShapesRegistry.toArray(new SubShape[0]);
            cacheNeedsRebuild = false;
        }
        return subShapesCache;
    }

    /**
     * Puts every sub-shape that has no group yet into the given group.
     */
    public synchronized void setGroupForUngrouped(final String groupId) {
        for (final SubShape subShape : subShapesRegistry) {
            if (subShape.isUngrouped()) subShape.setGroup(groupId);
        }
    }

    public synchronized List<SubShape> getGroup(final String groupId) {
        final List<SubShape> result = new ArrayList<>();
        for (final SubShape subShape : subShapesRegistry) {
            if (subShape.matchesGroup(groupId)) result.add(subShape);
        }
        return result;
    }

    public void showGroup(final String groupId) {
        setGroupVisible(groupId, true);
    }

    public void hideGroup(final String groupId) {
        setGroupVisible(groupId, false);
    }

    private synchronized void setGroupVisible(final String groupId, final boolean visible) {
        for (final SubShape subShape : subShapesRegistry) {
            if (subShape.matchesGroup(groupId)) subShape.setVisible(visible);
        }
        setCacheNeedsRebuild(true);
    }

    public synchronized void removeGroup(final String groupId) {
        subShapesRegistry.removeIf(subShape -> subShape.matchesGroup(groupId));
        setCacheNeedsRebuild(true);
    }

    /**
     * Moves the composite's origin by the given offset.
     */
    public void translate(final double dx, final double dy, final double dz) {
        final Point3D location = transform.getTranslation();
        location.x += dx;
        location.y += dy;
        location.z += dz;
    }

    /**
     * Drops the cached bounds, for after sub-shapes moved.
     */
    public void invalidateBounds() {
        ownShapesBounds = null;
    }

    /**
     * Sets the colour of every solid polygon and line in this composite and the ones inside it.
     */
    public void setColor(final Color color) {
        for (final SubShape subShape : subShapes()) {
            final AbstractShape shape = subShape.getShape();
            if (shape instanceof SolidPolygon) ((SolidPolygon) shape).setColor(color);
            else if (shape instanceof Line) ((Line) shape).setColor(color);
            else if (shape instanceof AbstractCompositeShape) ((AbstractCompositeShape) shape).setColor(color);
        }
    }

    /**
     * Turns per-face lighting of the solid polygons in this composite and the ones inside it on
     * or off.
     */
    public void setShadingEnabled(final boolean shadingEnabled) {
        for (final SubShape subShape : subShapes()) {
            final AbstractShape shape = subShape.getShape();
            if (shape instanceof SolidPolygon) ((SolidPolygon) shape).setShadingEnabled(shadingEnabled);
            else if (shape instanceof AbstractCompositeShape) {
                ((AbstractCompositeShape) shape).setShadingEnabled(shadingEnabled);
            }
        }
    }

    /**
     * Turns back-face culling of the polygons in this composite and the ones inside it on or
     * off.
     */
    public void setBackfaceCulling(final boolean backfaceCulling) {
        for (final SubShape subShape : subShapes()) {
            final AbstractShape shape = subShape.getShape();
            if (shape instanceof SolidPolygon) ((SolidPolygon) shape).setBackfaceCulling(backfaceCulling);
            else if (shape instanceof TexturedTriangle) {
                ((TexturedTriangle) shape).setBackfaceCulling(backfaceCulling);
            } else if (shape instanceof AbstractCompositeShape) {
                ((AbstractCompositeShape) shape).setBackfaceCulling(backfaceCulling);
            }
        }
    }

    /**
     * Sets the controller on this composite and every shape inside it, so a hit on any part
     * reaches it.
     */
    @Override
    public void setMouseInteractionController(final MouseInteractionController controller) {
        super.setMouseInteractionController(controller);
        for (final SubShape subShape : subShapes()) {
            subShape.getShape().setMouseInteractionController(controller);
        }
    }

    /**
     * Adds the shown coordinate shapes of this composite and the ones inside it, in their own
     * coordinates, to the list.
     */
    public void collectRenderTriangles(final List<AbstractCoordinateShape> out) {
        for (final SubShape subShape : subShapes()) {
            if (!subShape.isVisible()) continue;
            final AbstractShape shape = subShape.getShape();
            if (shape instanceof AbstractCoordinateShape) out.add((AbstractCoordinateShape) shape);
            else if (shape instanceof AbstractCompositeShape) {
                ((AbstractCompositeShape) shape).collectRenderTriangles(out);
            }
        }
    }

    /**
     * Adds the shown mesh blocks of this composite and the ones inside it to the list.
     */
    public void collectMeshBlocks(final List<TriangleMeshBlock> out) {
        for (final SubShape subShape : subShapes()) {
            if (!subShape.isVisible()) continue;
            final AbstractShape shape = subShape.getShape();
            if (shape instanceof TriangleMeshBlock) out.add((TriangleMeshBlock) shape);
            else if (shape instanceof AbstractCompositeShape) {
                ((AbstractCompositeShape) shape).collectMeshBlocks(out);
            }
        }
    }

    /**
     * Bounds in the composite's own coordinates: its coordinate shapes (cached until
     * {@link #invalidateBounds()}) and its other sub-shapes' bounds taken through their
     * transforms.
     */
    @Override
    public Box getBoundingBox() {
        Box own = ownShapesBounds;
        if (own == null) {
            final Point3D min = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            final Point3D max = new Point3D(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
            for (final SubShape subShape : subShapes()) {
                if (!(subShape.getShape() instanceof AbstractCompositeShape)) {
                    include(min, max, subShape.getShape().getBoundingBox(), null);
                }
            }
            own = new Box(min, max);
            ownShapesBounds = own;
        }
        final Point3D min = new Point3D(own.p1), max = new Point3D(own.p2);
        for (final SubShape subShape : subShapes()) {
            if (subShape.getShape() instanceof AbstractCompositeShape) {
                final AbstractCompositeShape composite = (AbstractCompositeShape) subShape.getShape();
                include(min, max, composite.getBoundingBox(), composite.getTransform());
            }
        }
        return new Box(min, max);
    }

    private static void include(final Point3D min, final Point3D max, final Box box,
                                final Transform transform) {
        if (box.p1.x > box.p2.x) return; // empty
        for (int c = 0; c < 8; c++) {
            final Point3D corner = new Point3D(
                    (c & 1) != 0 ? box.p2.x : box.p1.x,
                    (c & 2) != 0 ? box.p2.y : box.p1.y,
                    (c & 4) != 0 ? box.p2.z : box.p1.z);
            if (transform != null) transform.transform(corner);
            min.x = Math.min(min.x, corner.x);
            min.y = Math.min(min.y, corner.y);
            min.z = Math.min(min.z, corner.z);
            max.x = Math.max(max.x, corner.x);
            max.y = Math.max(max.y, corner.y);
            max.z = Math.max(max.z, corner.z);
        }
    }

    @Override
    public int getTransformWeight(final RenderingContext renderingContext) {
        int weight = 0;
        for (final SubShape subShape : subShapes()) {
            weight += subShape.getShape().getTransformWeight(renderingContext);
        }
        return Math.max(1, weight);
    }

    /**
     * Pushes this composite's transform and transforms the shown sub-shapes. A composite wholly
     * outside the frustum is skipped. The root composite hands runs of sub-shapes to the
     * context's transform coordinator when there is one.
     */
    @Override
    public void transform(final TransformStack transforms, final RenderAggregator aggregator,
                          final RenderingContext renderingContext) {
        transforms.addTransform(transform);
        try {
            if (!rootComposite && renderingContext.frustum != null) {
                final Box box = getBoundingBox();
                if (box.p1.x <= box.p2.x && renderingContext.frustum.isBoxOutside(transforms, box)) {
                    if (renderingContext.cullingStatistics != null) {
                        renderingContext.cullingStatistics.shapesCulled.incrementAndGet();
                    }
                    return;
                }
            }
            if (rootComposite && renderingContext.transformCoordinator != null) {
                List<AbstractShape> run = new ArrayList<>();
                int runWeight = 0;
                for (final SubShape subShape : subShapes()) {
                    if (!subShape.isVisible()) continue;
                    run.add(subShape.getShape());
                    runWeight += subShape.getShape().getTransformWeight(renderingContext);
                    if (runWeight >= TASK_WEIGHT) {
                        renderingContext.transformCoordinator.submit(run, transforms, renderingContext);
                        run = new ArrayList<>();
                        runWeight = 0;
                    }
                }
                if (!run.isEmpty()) {
                    renderingContext.transformCoordinator.submit(run, transforms, renderingContext);
                }
                return;
            }
            for (final SubShape subShape : subShapes()) {
                if (subShape.isVisible()) {
                    subShape.getShape().transform(transforms, aggregator, renderingContext);
                }
            }
        } finally {
            transforms.dropTransform();
        }
    }
}
