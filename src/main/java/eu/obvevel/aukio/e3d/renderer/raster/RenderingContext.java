package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.diag.DebugLogBuffer;
import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.DeveloperTools;
import eu.obvevel.aukio.e3d.gui.humaninput.KeyboardFocusStack;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseEvent;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Keeps track of the environment in which real time 3D frames are being
 * rendered.
 *
 * !!! Pretty important class. Avoid making it end up to be a
 * "manager of everything and god knows what"
 *
 */
@SuppressWarnings("unused")
public class RenderingContext {

    /**
     * TYPE_INT_RGB makes the raster use a DataBufferInt, which the cast in the constructor depends
     * on. Another image type would make that cast fail. Each pixel is one int with no alpha.
     */
    public static final int bufferedImageType = BufferedImage.TYPE_INT_RGB;
    /**
     * Always tilesX * tilesY * viewportCount, for example 3 * 2 * 2 = 12. This is the length of
     * the segment graphics array.
     */
    public final int numRenderSegments;
    public final int tilesX, tilesY, viewportCount;
    public final Graphics2D graphics;
    private Graphics2D[] segmentGraphics;
    /**
     * This is the image's own backing array, so writes appear in bufferedImage without a copy. It
     * holds one int per pixel, indexed y * width + x.
     */
    public final int[] pixels;
    /**
     * Depth (Z) buffer. Stores the depth of the closest rendered pixel.
     */
    public float[] depth;
    /** Counter for depth passes. */
    public int depthPass;
    /**
     * Optional depth-margin for the per-pixel Z comparison.
     *
     * <p>A rasterized pixel whose depth equals the stored Z may pass or fail
     * the test due to float error between two polygons in the same plane.
     * This margin acts as a <em>depth bias</em>.
     *
     * <p>Default: <strong>0</strong> (no bias). Configured via
     * {@code aukio.zbuffer.margin} system property.
     */
    public static final double DEPTH_MARGIN_DZ = Double.parseDouble(System.getProperty("aukio.zbuffer.margin", "0"));

    public final int width;
    public final int height;
    public final Point2D centerCoordinate;
    /**
     * Defaults to a third of the width, for example 300 for a 900-pixel-wide image.
     */
    public double projectionScale;
    /** Active horizontal render band (scanline start, inclusive). Set at
     *  construction; segment contexts get their own band so each worker
     *  renders only its assigned scanlines. */
    public final int renderMinY;
    /** Active horizontal render band (scanline end, exclusive). */
    public final int renderMaxY;
    /**
     * The output buffer. The pixels array and graphics are always bound to
     * this image.
     */
    public final BufferedImage bufferedImage;
    /**
     * Stamped from a counter in ShapeCollection.transformShapesBegin that only goes up, so each
     * transform pass gets a new id.
     */
    public long transformCycleId;
    /** Which vertex scratch slot this context writes into. Keeps separate
     *  passes from clobbering each other's vertex arrays. */
    public int vertexSlot = 0;
    /** Near plane distance. */
    public double nearPlaneDistance = 1.0;
    public int frameNumber = 0;
    /**
     * Sub-pixel screen-area threshold. 0 disables.
     * Configured via {@code aukio.cull.subpixel} system property.
     */
    public double subpixelCullingThreshold = Double.parseDouble(
            System.getProperty("aukio.cull.subpixel", "0"));
    /**
     * Cull-cache epoch. Set by {@code ShapeCollection} to a new value whenever
     * the camera has moved/rotated past a threshold or the frame window
     * expired.
     */
    public int subpixelCullingEpoch;
    /**
     * Kept across frames and not cleared per frame, so enter and exit can be detected when the hit
     * object changes between frames.
     */
    private MouseInteractionController objectPreviouslyUnderMouseCursor;
    private MouseEvent mouseEvent;
    private MouseInteractionController currentObjectUnderMouseCursor;
    /** Texture (U, V) coordinates at the mouse-hit point. Populated by
     *  {@link #setCurrentObjectUnderMouseCursor(MouseInteractionController, double, double)}
     *  along with the controller pointer. NaN when no hit was registered. */
    private double currentMouseTextureU = Double.NaN;
    private double currentMouseTextureV = Double.NaN;
    public DeveloperTools developerTools;
    /** Buffer of frame diagnostics. */
    public DebugLogBuffer debugLogBuffer;
    public LightingManager lightingManager;
    /** Which eye is being rendered. NONE for mono passes. */
    public StereoEye stereoEye = StereoEye.NONE;
    /** Effective viewport width for camera aspect ratio computation and mouse
     *  mapping. Initialized to {@link #width}. */
    public int stereoViewportWidth;
    /** Pixel X offset of the current viewport within the canvas. */
    public int stereoViewportOffsetX;
    /** X bounds of the active render tile. */
    public int renderMinX;
    /**
     * Starts at width, one past the last column, matching the exclusive renderMaxY.
     */
    public int renderMaxX;
    /** Culling frustum derived from the current camera+viewport. Updated once
     *  per frame in {@link ShapeCollection#transformShapesBegin}.
     *  Null when {@code e3d.cull.frustum} is disabled. */
    public Frustum frustum;
    /** Viewer position for distance queries. */
    public final Point3D viewerPosition = new Point3D();
    /** Per-frame culling statistics. */
    public CullingStatistics cullingStatistics;
    /** Hi-Z occlusion pyramid. */
    public HiZPyramid occlusionPyramid;
    /** Thread pool for parallel transform; null when not used. */
    public ExecutorService transformExecutor;
    /** Fan-out state for the current frame's transform.
     *  Set by {@link ShapeCollection#transformShapesBegin} when
     *  {@link #transformExecutor} is non-null. Drained (and cleared) by
     *  {@link ShapeCollection#drainTransformShapes}. */
    public ParallelTransformCoordinator transformCoordinator;
    /** Rasterize-handoff gate. Starts as an already released latch. */
    public volatile CountDownLatch presentGate =
            new CountDownLatch(0);
    /** Task count from the most-recently-drained transform fan-out —
     *  stamped in {@link ShapeCollection#drainTransformShapes}. */
    public int lastTransformTaskCount;

    /**
     * Creates rendering context including backing buffer.
     */
    public RenderingContext(int width, int height, int numRenderSegments) {
        // Lays segments out as full-width horizontal strips: one tile across, numRenderSegments
        // tiles down. For example, 4 segments at height 800 give bands of 200 rows.
        this(width, height, 0, height, 1, numRenderSegments, 1);
    }

    /**
     * Creates rendering context including backing buffer.
     */
    public RenderingContext(int width, int height, int tilesX, int tilesY, int viewportCount) {
        this(width, height, 0, height, tilesX, tilesY, viewportCount);
    }

    private RenderingContext(int width, int height, int renderMinY, int renderMaxY,
                     int tilesX, int tilesY, int viewportCount) {
        this.width = width;
        this.height = height;
        this.renderMinY = renderMinY;
        this.renderMaxY = renderMaxY;
        this.tilesX = tilesX;
        this.tilesY = tilesY;
        this.viewportCount = viewportCount;
        // tilesX, tilesY and viewportCount must each be at least 1. A zero makes the integer
        // divisions in createSegmentGraphics throw ArithmeticException.
        this.numRenderSegments = tilesX * tilesY * viewportCount;
        // Screen center, for example (400, 300) for an 800x600 image.
        this.centerCoordinate = new Point2D(width / 2.0, height / 2.0);
        this.projectionScale = width / 3.0;
        // Starts as the full width; stereo passes narrow it per eye.
        this.stereoViewportWidth = width;
        this.stereoViewportOffsetX = 0;
        this.renderMinX = 0;
        this.renderMaxX = width;
        this.cullingStatistics = new CullingStatistics();
        this.occlusionPyramid = new HiZPyramid();

        bufferedImage = new BufferedImage(width, height, bufferedImageType);
        WritableRaster raster = bufferedImage.getRaster();
        DataBufferInt dbi = (DataBufferInt) raster.getDataBuffer();
        // pixels must come from this image's raster so rasterized writes land in the image that
        // gets presented.
        pixels = dbi.getData();

        // One depth value per pixel, indexed the same way as pixels.
        depth = new float[width * height];

        graphics = (Graphics2D) bufferedImage.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Must run last: it reads width, height, the tile counts and bufferedImage, all assigned
        // above.
        segmentGraphics = createSegmentGraphics();
    }

    /**
     * Constructor for segment-specific rendering context that shares buffers
     * with parent. Does NOT create segment graphics.
     */
    protected RenderingContext(RenderingContext parent, int renderMinY, int renderMaxY) {
        // Only the fields below are copied. Others, such as frameNumber, transformCycleId,
        // transformExecutor and cullingStatistics, keep their field defaults.
        this.width = parent.width;
        this.height = parent.height;
        this.renderMinY = renderMinY;
        this.renderMaxY = renderMaxY;
        this.tilesX = parent.tilesX;
        this.tilesY = parent.tilesY;
        this.viewportCount = parent.viewportCount;
        this.numRenderSegments = parent.numRenderSegments;
        // Shared by reference, unlike the copy constructor, which makes its own Point2D.
        this.centerCoordinate = parent.centerCoordinate;
        this.projectionScale = parent.projectionScale;
        this.stereoViewportWidth = parent.stereoViewportWidth;
        this.stereoViewportOffsetX = parent.stereoViewportOffsetX;
        this.stereoEye = parent.stereoEye;
        this.renderMinX = parent.renderMinX;
        this.renderMaxX = parent.renderMaxX;

        this.bufferedImage = parent.bufferedImage;
        this.pixels = parent.pixels;
        this.depth = parent.depth;
        this.graphics = parent.graphics;
        this.vertexSlot = parent.vertexSlot;
        this.nearPlaneDistance = parent.nearPlaneDistance;
        this.developerTools = parent.developerTools;
        this.debugLogBuffer = parent.debugLogBuffer;
        this.lightingManager = parent.lightingManager;
        this.occlusionPyramid = parent.occlusionPyramid;

        // Segments use the parent's segment graphics, none of their own
        this.segmentGraphics = null;
    }

    /**
     * Copy constructor: creates a context from a parent context.
     *
     * <p>The child gets its own copy of the center coordinate and its own
     * mouse hit tracking. The image, pixel buffer, z-buffer, graphics, segment
     * graphics and services (developer tools, lighting manager, statistics)
     * are shared with the parent.
     */
    public RenderingContext(RenderingContext parent) {
        this.width = parent.width;
        this.height = parent.height;
        this.renderMinY = parent.renderMinY;
        this.renderMaxY = parent.renderMaxY;
        this.tilesX = parent.tilesX;
        this.tilesY = parent.tilesY;
        this.viewportCount = parent.viewportCount;
        this.numRenderSegments = parent.numRenderSegments;

        // Camera state — copied so the child gets a stable snapshot
        this.centerCoordinate = new Point2D(parent.centerCoordinate.x, parent.centerCoordinate.y);
        this.projectionScale = parent.projectionScale;
        this.stereoViewportWidth = parent.stereoViewportWidth;
        this.stereoViewportOffsetX = parent.stereoViewportOffsetX;
        this.stereoEye = parent.stereoEye;
        this.renderMinX = parent.renderMinX;
        this.renderMaxX = parent.renderMaxX;

        // Shared rendering surface
        this.bufferedImage = parent.bufferedImage;
        this.pixels = parent.pixels;
        this.depth = parent.depth;
        this.graphics = parent.graphics;
        this.vertexSlot = parent.vertexSlot;
        this.nearPlaneDistance = parent.nearPlaneDistance;
        this.frameNumber = parent.frameNumber;
        this.transformCycleId = parent.transformCycleId;
        this.transformExecutor = parent.transformExecutor;

        // Shared services
        this.developerTools = parent.developerTools;
        this.debugLogBuffer = parent.debugLogBuffer;
        this.lightingManager = parent.lightingManager;
        this.cullingStatistics = parent.cullingStatistics;
        this.occlusionPyramid = parent.occlusionPyramid;
        this.subpixelCullingThreshold = parent.subpixelCullingThreshold;
        this.subpixelCullingEpoch = parent.subpixelCullingEpoch;

        // Snapshot the in-flight mouse state
        this.setMouseEvent(parent.getMouseEvent());
        // The same array object as the parent's, so dispose() on either context disposes the same
        // Graphics2D objects. The hit object and its texture coordinates are not copied; they
        // start as null and NaN.
        this.segmentGraphics = parent.segmentGraphics;
    }


    /**
     * Prepares rendering context for new frame rendering procedure.
     */
    public void prepareForNewFrameRendering() {
        // Clearing mouseEvent makes handlePossibleComponentMouseEvent return false until a new
        // event is set. The previous hit is kept, so enter and exit still fire on the next event.
        // The texture coordinates are not reset here.
        frameNumber++;
        mouseEvent = null;
        currentObjectUnderMouseCursor = null;
    }


    /**
     * Splits each viewport into a tilesX by tilesY grid of clipped graphics. Integer division
     * means the last row and column absorb the remainder. For example, width 1000, 2 viewports and
     * 3 tiles give viewportWidth 500 and tileW 166, so the columns are 0-166, 166-332 and 332-500.
     */
    private Graphics2D[] createSegmentGraphics() {
        Graphics2D[] contexts = new Graphics2D[numRenderSegments];
        int viewportWidth = width / viewportCount;
        int tileW = viewportWidth / tilesX;
        int tileH = height / tilesY;

        for (int v = 0; v < viewportCount; v++) {
            int viewportX = v * viewportWidth;
            for (int ty = 0; ty < tilesY; ty++) {
                int minY = ty * tileH;
                int maxY = (ty == tilesY - 1) ? height : (ty + 1) * tileH;
                for (int tx = 0; tx < tilesX; tx++) {
                    int minX = viewportX + tx * tileW;
                    int maxX = (tx == tilesX - 1) ? viewportX + viewportWidth : minX + tileW;

                    // Each tile gets its own Graphics2D, so the clip set on one does not affect
                    // the others or the shared graphics.
                    Graphics2D g = bufferedImage.createGraphics();
                    g.setClip(minX, minY, maxX - minX, maxY - minY);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                    // Viewport-major, then row, then column. For example, with tilesX 3 and tilesY
                    // 2, v=1, ty=1, tx=2 maps to 6 + 3 + 2 = 11.
                    contexts[v * tilesX * tilesY + ty * tilesX + tx] = g;
                }
            }
        }
        return contexts;
    }


    public BufferedImage getImage() {
        return bufferedImage;
    }


    /**
     * Returns the Graphics2D context for a specific render segment.
     */
    public Graphics2D getSegmentGraphics(int segmentIndex) {
        // Valid only on a context that built or copied the array. Segment contexts hold null here.
        // segmentIndex must be below numRenderSegments.
        return segmentGraphics[segmentIndex];
    }


    /**
     * Releases resources held by this rendering context.
     */
    public void dispose() {
        // Null on segment contexts. graphics is shared with child contexts, so disposing any of
        // them disposes the parent's graphics too.
        if (segmentGraphics != null) {
            for (Graphics2D g : segmentGraphics) {
                if (g != null) {
                    g.dispose();
                }
            }
        }
        if (graphics != null) {
            graphics.dispose();
        }
    }

    /**
     * Executes an operation with thread-safe access to the graphics context.
     *
     * @param operation Operation to execute
     */
    public void executeWithGraphics(Consumer<Graphics2D> operation) {
        // Locks on the Graphics2D object itself, so every context sharing it goes through the same
        // monitor.
        synchronized (graphics) {
            operation.accept(graphics);
        }
    }

    /**
     * Returns mouse event associated with the frame rendering procedure.
     */
    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    /**
     * Sets mouse event to be associated with the frame rendering procedure.
     *
     * @param mouseEvent Mouse event to set
     */
    public void setMouseEvent(MouseEvent mouseEvent) {
        this.mouseEvent = mouseEvent;
    }


    /**
     * Sets pointer to currently processed object under the mouse coordinates.
     * @param currentObjectUnderMouseCursor the controller under the cursor
     * @param textureU the texture U coordinate at the hit point (or NaN if unknown)
     * @param textureV the texture V coordinate at the hit point (or NaN if unknown)
     */
    public synchronized void setCurrentObjectUnderMouseCursor(MouseInteractionController currentObjectUnderMouseCursor, double textureU, double textureV) {
        // The controller and both texture coordinates are written together under the context lock,
        // so they describe the same hit.
        this.currentObjectUnderMouseCursor = currentObjectUnderMouseCursor;
        this.currentMouseTextureU = textureU;
        this.currentMouseTextureV = textureV;
    }

    /**
     * No texture coordinates are known, so NaN is passed.
     */
    public synchronized void setCurrentObjectUnderMouseCursor(MouseInteractionController currentObjectUnderMouseCursor) {
        setCurrentObjectUnderMouseCursor(currentObjectUnderMouseCursor, Double.NaN, Double.NaN);
    }

    public synchronized MouseInteractionController getCurrentObjectUnderMouseCursor() {
        return currentObjectUnderMouseCursor;
    }

    /**
     * Dispatches the mouse event to the controller under the cursor, based on
     * {@code mouseEvent.button}:
     * <ul>
     *   <li>button != 0 → {@code mouseClicked}</li>
     *   <li>button == 0 → {@code mouseHover}</li>
     * </ul>
     * Also notifies enter/exit when the object under the cursor changes.
     *
     * @return true if the view needs repainting
     */
    public boolean handlePossibleComponentMouseEvent(KeyboardFocusStack focusStack) {
        // With no event this frame, enter and exit are not evaluated either, and the remembered
        // previous object stays as it is.
        if (mouseEvent == null)
            return false;

        boolean viewRepaintNeeded = false;
        if (objectPreviouslyUnderMouseCursor != currentObjectUnderMouseCursor) {
            viewRepaintNeeded = objectPreviouslyUnderMouseCursor != null && objectPreviouslyUnderMouseCursor.mouseExited();
            // |= is used rather than ||, so mouseEntered still runs when mouseExited has already
            // asked for a repaint.
            viewRepaintNeeded |= currentObjectUnderMouseCursor != null && currentObjectUnderMouseCursor.mouseEntered();
            // Updated only when it differs, so enter and exit fire once per change, not on every
            // event.
            objectPreviouslyUnderMouseCursor = currentObjectUnderMouseCursor;
        }

        // A button press with nothing under the cursor dispatches nothing, and neither branch
        // runs.
        if (mouseEvent.button != 0 && currentObjectUnderMouseCursor != null) {
            // Click: dispatch with texture coords + focus stack so
            // the controller can register in focusStack if it wants keyboard focus.
            viewRepaintNeeded |= currentObjectUnderMouseCursor.mouseClicked(
                    mouseEvent.button, currentMouseTextureU, currentMouseTextureV, focusStack);
        } else if (currentObjectUnderMouseCursor != null) {
            // Hover: button == 0 means no button is pressed.
            viewRepaintNeeded |= currentObjectUnderMouseCursor.mouseHover(
                    currentMouseTextureU, currentMouseTextureV);
        }
        return viewRepaintNeeded;
    }
}
