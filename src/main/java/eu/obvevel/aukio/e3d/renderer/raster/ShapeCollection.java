package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.math.Quaternion;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Collection of shapes that forms 3d scene.
 *
 * <p>
 * Drawing process does following steps:
 * <ul>
 * <li>Add drawable objects to the shape collection.
 * <li>Convert 3d coordinates of shapes to 2d screen coordinates.
 * <li>Calculate rendering order of shapes according to the 3D viewing depth.
 * <li>Draw objects.
 * </ul>
 */
public class ShapeCollection {

    /**
     * One render aggregator per vertex slot (indices 0..2).
     */
    private final RenderAggregator[] aggregators = {
            new RenderAggregator(0),
            new RenderAggregator(1),
            new RenderAggregator(2)
    };

    /** Cumulative transform stack for matrix inheritance. */
    private final TransformStack transformStack = new TransformStack();

    /** Monotonic counter for transform cycles. */
    private long transformCycleCounter;

    /* Sub-pixel cull camera-epoch tracker.
     *
     * The epoch is bumped when the camera translates or rotates past a
     * threshold, or after a number of frames. Default thresholds: a
     * 25-world-unit translation or 0.01 quaternion component diff. */
    private static final double CULL_TRANSLATE_DELTA =
            Double.parseDouble(System.getProperty("aukio.cull.subpixel.translate", "25"));
    /**
     * Checked per quaternion component, not as an angle.
     */
    private static final double CULL_ROTATE_DELTA =
            Double.parseDouble(System.getProperty("aukio.cull.subpixel.rotate", "0.01"));
    /**
     * With the default of 30, a static camera still gets a new epoch on every 30th frame.
     */
    private static final int    CULL_MAX_FRAMES =
            Integer.parseInt(System.getProperty("aukio.cull.subpixel.frames", "30"));
    private int subpixelCullingEpoch;
    private int cullEpochAge;
    /**
     * NaN marks "no pose sampled yet", which forces an epoch bump on the first frame. The other
     * fields are not read meaningfully until then.
     */
    private double cullCamX = Double.NaN, cullCamY, cullCamZ;
    private double cullCamQw, cullCamQx, cullCamQy, cullCamQz;

    /** Distinct transform for camera rotation in the stack. */
    private final Transform cameraRotationTransform = new Transform();
    /** Distinct transform for camera translation in the stack. */
    private final Transform cameraTranslationTransform = new Transform();

    /** Root composite — the universal entry point for the transform pipeline.
     *  {@link #collectRenderTriangles} delegates to this. */
    private final AbstractCompositeShape rootComposite = new AbstractCompositeShape();

    public ShapeCollection() {
        rootComposite.setRootComposite(true);
    }

    public synchronized void addShape(AbstractShape shape) {
        rootComposite.addShape(shape);
    }

    /** Collects render triangles from the root composite. */
    public void collectRenderTriangles(List<AbstractCoordinateShape> out) {
        rootComposite.collectRenderTriangles(out);
    }

    /** Collects mesh blocks from the root composite. */
    public void collectMeshBlocks(List<TriangleMeshBlock> out) {
        rootComposite.collectMeshBlocks(out);
    }

    /** Adds a shape to a named group for visibility toggling. */
    public synchronized void addShape(AbstractShape shape, String groupId) {
        rootComposite.addShape(shape, groupId);
    }

    public Collection<AbstractShape> getShapes() {
        // Returns a new list, so changes to it do not affect the collection.
        List<AbstractShape> result = new ArrayList<>();
        for (SubShape subShape : rootComposite.getSubShapesRegistry()) {
            result.add(subShape.getShape());
        }
        return result;
    }

    /** Returns the root composite's sub-shape registry. */
    public List<SubShape> getSubShapesRegistry() {
        return rootComposite.getSubShapesRegistry();
    }

    public synchronized void clear() {
        // Aggregators keep last frame's queued shapes until the next transformShapesBegin resets
        // them.
        rootComposite.getSubShapesRegistry().clear();
        rootComposite.setCacheNeedsRebuild(true);
    }

    /** Controls the visibility of a named shape group. */
    public void showGroup(String groupId) {
        rootComposite.showGroup(groupId);
    }

    public void hideGroup(String groupId) {
        rootComposite.hideGroup(groupId);
    }

    public void removeGroup(String groupId) {
        rootComposite.removeGroup(groupId);
    }

    public List<SubShape> getGroup(String groupId) {
        return rootComposite.getGroup(groupId);
    }

    /**
     * Transforms 3d coordinates of shapes to 2d screen coordinates.
     *
     * @param renderingContext real time 3d rendering context
     */
    public synchronized void transformShapes(Camera camera, RenderingContext renderingContext) {
        // Runs the fan-out and joins it in one call, so the aggregator is complete on return.
        transformShapesBegin(camera, renderingContext);
        drainTransformShapes(renderingContext);
    }

    /**
     * Splits {@link #transformShapes} so the caller can run work on the
     * dispatching thread between the start of the fan-out and the
     * drain/merge.
     *
     * <p>Must be paired with a {@link #drainTransformShapes} call before any
     * read of the aggregator's queued shapes.
     */
    public synchronized void transformShapesBegin(Camera camera, RenderingContext renderingContext) {
        // vertexSlot must be 0, 1 or 2. Each slot has its own aggregator, so passes on different
        // slots do not reset each other's queues.
        RenderAggregator aggregator = aggregators[renderingContext.vertexSlot];
        aggregator.reset();
        transformStack.clear();

        // Monotonically advance transform cycle.
        renderingContext.transformCycleId = ++transformCycleCounter;

        // Frustum culling is on by default; the e3d.cull.frustum property
        // can turn it off.
        boolean frustumEnabled = Boolean.parseBoolean(System.getProperty("e3d.cull.frustum", "true"));
        // The property is read every frame, so changing it takes effect on the next transform.
        if (frustumEnabled) {
            if (renderingContext.frustum == null) {
                renderingContext.frustum = new Frustum();
            }
            // Sized with stereoViewportWidth, not full width, so each stereo eye gets its own
            // aspect ratio.
            renderingContext.frustum.update(camera,
                    renderingContext.stereoViewportWidth, renderingContext.height);
        } else {
            renderingContext.frustum = null;
        }
        // Contexts made by the segment constructor have no statistics object, so one is created
        // here on first use.
        if (renderingContext.cullingStatistics == null) {
            renderingContext.cullingStatistics = new CullingStatistics();
        }
        renderingContext.cullingStatistics.reset();

        // Camera rotation transform (separate from translation).
        cameraRotationTransform.getRotation().set(camera.getTransform().getRotation());
        // The rotation is changed in place, so any cached matrix must be dropped.
        cameraRotationTransform.invalidateCache();
        transformStack.addTransform(cameraRotationTransform);

        // Expose the viewer position to renderables, read from the camera's
        // transform translation.
        Point3D cameraLocation = camera.getTransform().getTranslation();
        renderingContext.viewerPosition.x = cameraLocation.x;
        renderingContext.viewerPosition.y = cameraLocation.y;
        renderingContext.viewerPosition.z = cameraLocation.z;

        // Update cull epoch if the camera moved/rotated past a threshold.
        if (renderingContext.subpixelCullingThreshold > 0.0) {
            // For example, a camera x moving from 0 to 26 exceeds 25 and bumps the epoch. A w
            // change from 1.0 to 0.995 is a 0.005 difference and does not.
            Quaternion camRot = camera.getTransform().getRotation();
            boolean moved =
                    Double.isNaN(cullCamX)
                    || Math.abs(cameraLocation.x - cullCamX) > CULL_TRANSLATE_DELTA
                    || Math.abs(cameraLocation.y - cullCamY) > CULL_TRANSLATE_DELTA
                    || Math.abs(cameraLocation.z - cullCamZ) > CULL_TRANSLATE_DELTA
                    || Math.abs(camRot.w - cullCamQw) > CULL_ROTATE_DELTA
                    || Math.abs(camRot.x - cullCamQx) > CULL_ROTATE_DELTA
                    || Math.abs(camRot.y - cullCamQy) > CULL_ROTATE_DELTA
                    || Math.abs(camRot.z - cullCamQz) > CULL_ROTATE_DELTA;
            // Frame-window fallback: bump epoch every CULL_MAX_FRAMES frames
            // even when the camera is static.
            if (moved || ++cullEpochAge >= CULL_MAX_FRAMES) {
                // The age counter is incremented only when the camera has not moved, because of
                // short-circuiting. The baseline pose is reset at each bump, so movement is
                // measured from the last bump, not the last frame, and slow drift still triggers.
                subpixelCullingEpoch++;
                cullEpochAge = 0;
                cullCamX = cameraLocation.x;
                cullCamY = cameraLocation.y;
                cullCamZ = cameraLocation.z;
                cullCamQw = camRot.w; cullCamQx = camRot.x; cullCamQy = camRot.y; cullCamQz = camRot.z;
            }
            // Copied only while culling is enabled; otherwise the context keeps whatever epoch it
            // had.
            renderingContext.subpixelCullingEpoch = subpixelCullingEpoch;
        }

        // Camera translation transform (negated camera world position).
        cameraTranslationTransform.getTranslation().x = -cameraLocation.x;
        cameraTranslationTransform.getTranslation().y = -cameraLocation.y;
        cameraTranslationTransform.getTranslation().z = -cameraLocation.z;
        transformStack.addTransform(cameraTranslationTransform);

        // Allocate a coordinator for this frame's fan-out.
        if (renderingContext.transformExecutor != null) {
            // A fresh coordinator is made each frame. drainTransformShapes clears it, so it never
            // carries over.
            renderingContext.transformCoordinator =
                    new ParallelTransformCoordinator(
                            renderingContext.transformExecutor);
        }

        // Backstop drain in case the transform throws partway through.
        try {
            // On a runtime exception, in-flight worker tasks are joined and the coordinator is
            // cleared before rethrowing. Errors bypass this.
            rootComposite.transform(transformStack, aggregator, renderingContext);
        } catch (RuntimeException e) {
            drainTransformShapes(renderingContext);
            throw e;
        }
    }

    /**
     * Joins the fan-out launched by the matching {@link #transformShapesBegin},
     * merges its output into the aggregator, and clears the coordinator
     * handle. Safe to call when no fan-out is in flight.
     */
    public void drainTransformShapes(RenderingContext renderingContext) {
        // Does nothing when no coordinator is set, so calling it twice is harmless.
        if (renderingContext.transformCoordinator != null) {
            renderingContext.transformCoordinator.drainAndMergeInto(
                    aggregators[renderingContext.vertexSlot]);
            // Keep the count before dropping the coordinator.
            renderingContext.lastTransformTaskCount =
                    renderingContext.transformCoordinator.getSubmittedTaskCount();
            renderingContext.transformCoordinator = null;
        }
    }


    /**
     * Prepares rendering order of drawable objects. Uses vertex slot 0.
     */
    public void sortShapes() {
        // Always slot 0, whatever slot the context used.
        aggregators[0].sort();
    }

    /**
     * Prepares rendering order of drawable objects within the specified
     * vertex slot.
     */
    public void sortShapes(int slot) {
        aggregators[slot].sort();
    }

    /**
     * Prepares rendering order of drawable objects within the specified
     * vertex slot using the given executor.
     */
    public void sortShapes(int slot, ExecutorService executor) {
        aggregators[slot].sort(executor);
    }

    /**
     * Bin sorted shapes into tiles for slot 0.
     */
    public void binShapesForTiles(int tilesX, int tilesY, int originX,
                                   int width, int height,
                                   ExecutorService executor) {
        aggregators[0].binForTiles(tilesX, tilesY, originX, width, height, executor);
    }

    /**
     * Bin sorted shapes into tiles for the specified slot.
     */
    public void binShapesForTiles(int slot, int tilesX, int tilesY, int originX,
                                   int width, int height,
                                   ExecutorService executor) {
        aggregators[slot].binForTiles(tilesX, tilesY, originX, width, height, executor);
    }

    /**
     * Draws drawable objects on pixel buffer of the rendering context using
     * the sorted shapes from the context's vertex slot.
     */
    public void paintShapes(RenderingContext renderingContext) {
        // The context's slot must match the one that was transformed and sorted, or the wrong or
        // an empty queue is painted.
        aggregators[renderingContext.vertexSlot].paintSorted(renderingContext);
    }

    public int getQueuedShapeCount() {
        // Reports slot 0 only.
        return aggregators[0].size();
    }

    /** Queued shapes from aggregators[0]. */
    List<AbstractCoordinateShape> getQueuedShapes() {
        return aggregators[0].getQueuedShapes();
    }

    /** Per-bin sizes from aggregators[0]. */
    int[] getBinSizes() {
        return aggregators[0].getBinSizes();
    }

    /** Returns the root composite. */
    public AbstractCompositeShape getRootComposite() {
        return rootComposite;
    }

    public void setCacheNeedsRebuild(boolean needsRebuild) {
        rootComposite.setCacheNeedsRebuild(needsRebuild);
    }
}
