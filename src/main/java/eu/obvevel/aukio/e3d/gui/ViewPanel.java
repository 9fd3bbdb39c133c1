package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.diag.DebugLogBuffer;
import eu.obvevel.aukio.e3d.diag.Diagnostics;
import eu.obvevel.aukio.e3d.diag.EngineConfig;
import eu.obvevel.aukio.e3d.diag.Telemetry;
import eu.obvevel.aukio.e3d.diag.ThreadActivityRecorder;
import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.headtrack.HeadTracker;
import eu.obvevel.aukio.e3d.gui.humaninput.InputManager;
import eu.obvevel.aukio.e3d.gui.humaninput.KeyboardFocusStack;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseEvent;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.gui.spacemouse.SpaceNavigatorHid;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.SegmentRenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.StereoEye;
import eu.obvevel.aukio.e3d.renderer.raster.gi.GlobalIllumination;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class ViewPanel extends Canvas {

    private static final long serialVersionUID = 1683277888885045387L;

    private static final int NUM_BUFFERS = 2;

    private final InputManager inputManager = new InputManager(this);

    private final KeyboardFocusStack keyboardFocusStack;

    private final Camera camera = new Camera();

    /**
     * Discovers and manages optional input devices (space mouse, head tracker).
     */
    private DeviceHotplug deviceHotplug;

    private final ShapeCollection rootShapeCollection = new ShapeCollection();

    private final Set<FrameListener> frameListeners = ConcurrentHashMap.newKeySet();

    /**
     * Tuning: how many screen tiles to aim for per render thread. Higher
     * values improve load balancing at the cost of more per-tile overhead.
     */
    private static final int TILES_PER_THREAD = 10;

    private volatile int numRenderThreads = defaultRenderThreadCount();

    private ExecutorService transformExecutor = null;

    public Color backgroundColor = Color.BLACK;

    private final DeveloperTools developerTools = new DeveloperTools();

    private final DebugLogBuffer debugLogBuffer = new DebugLogBuffer(10_000);

    private DeveloperToolsPanel developerToolsPanel = null;

    private final LightingManager lightingManager = new LightingManager();

    private GlobalIllumination globalIllumination;

    private long lastUpdateMillis = 0;

    /**
     * The frame slot currently being rendered into.
     */
    private RenderingContext renderingContext = null;

    /**
     * Number of rendering-context slots cycled across frames.
     */
    private static final int FRAMES_IN_FLIGHT = 3;

    /**
     * Frame slots. Each carries a present gate that is released once its
     * frame has been presented (or dropped).
     */
    private final RenderingContext[] frameContexts = new RenderingContext[FRAMES_IN_FLIGHT];

    /**
     * Which slot the next frame renders into.
     */
    private int frameSlot = 0;

    /**
     * Monotonic pass counter. Each eye's pass bumps it; modulo
     * {@link #FRAMES_IN_FLIGHT} it selects the {@link RenderingContext#vertexSlot}.
     */
    private long passCounter = 0;

    /**
     * Paint passes in submission order, awaiting completion before their
     * results are consumed and the frame is presented.
     */
    private final ArrayDeque<PendingPaint> pendingPaints = new ArrayDeque<>();

    /**
     * A frame handed to the presenting thread through the single-slot
     * mailbox. The producer replaces whatever is waiting.
     */
    private static final class PresentJob {
        RenderingContext context;
        CountDownLatch gate;
    }

    private final AtomicReference<PresentJob> mailboxFrame = new AtomicReference<>();

    /**
     * Wakes the presenting loop; released once per posted frame and on stop.
     */
    private final Semaphore presentSignal = new Semaphore(0);

    private Thread presentThread;

    private volatile boolean presentThreadRunning = false;

    /**
     * Caps how often frames are presented to the screen, independently of the
     * render rate. The presenting thread always blits the newest frame;
     * intermediate ones are dropped.
     */
    private static final int PRESENT_RATE_LIMIT_FPS =
            Integer.parseInt(System.getProperty("aukio3d.presentRate", "60"));

    /**
     * Cross-frame pipelining: let the next frame's transform overlap this
     * frame's paint. Disable with {@code -Daukio3d.pipeline=false}.
     */
    private volatile boolean pipelineEnabled =
            !"false".equalsIgnoreCase(System.getProperty("aukio3d.pipeline", "true"));

    /**
     * A paint pass submitted to the worker pool, awaiting completion.
     */
    private static class PendingPaint {
        /**
         * Counted down by the paint batch; null until the paint phase starts.
         */
        volatile CountDownLatch latch;
        RenderingContext context;
        /**
         * Per-tile contexts from THIS pass — we must combine their objects under mouse cursor with the
         * main context's for mouse event handling.
         */
        volatile SegmentRenderingContext[] segmentContexts;
        int eyeOffsetX;
        int eyeWidth;
        /**
         * True when this pass completes the frame; flushing it presents the frame.
         */
        boolean lastPassOfFrame;
        /**
         * Global pass counter used by flushCompletedPasses for dependency windows.
         */
        long passIndex;
        /**
         * Released once the frame has been presented (or dropped).
         */
        CountDownLatch frameGate;
        /**
         * Released by the submission task once paint jobs are queued (latch assigned).
         */
        final CountDownLatch ready = new CountDownLatch(1);
    }

    /**
     * Target frame rate for {@link #renderLoop()}. Defaults to 60; 0 = unlimited.
     */
    private volatile int targetFPS = 60;

    /**
     * Rolling count of presented frames for the measured frame rate, bumped by
     * {@link #presentFrame} and sampled over half-second windows.
     */
    private int fpsWindowFrames = 0;

    private long fpsWindowStartNanos = 0;

    private volatile double measuredFPS = 0;

    /**
     * Indicates that the view was edited by external code and needs to be re-rendered.
     */
    private boolean viewRepaintNeeded = true;

    /**
     * The dedicated render thread — the engine's main loop. Loops continuously until
     * {@link #stop()} is called.
     */
    private Thread renderThread;

    private volatile boolean renderThreadRunning = false;

    /**
     * Next time at which we should update the view. Used to maintain a fixed frame rate.
     */
    private long nextFrameTime;

    /**
     * The most recently completed frame image.
     */
    private volatile BufferedImage lastFrameImage;

    /**
     * Manages the virtual buffers, so that bitmap copying to the physical
     * graphics device, can be done as fast as possible.
     */
    private BufferStrategy bufferStrategy;

    /**
     * Flag to track if buffer strategy has been created.
     */
    private boolean bufferStrategyInitialized = false;

    private static final double DEFAULT_STEREO_IPD = 6.5;

    public ViewPanel() {

        // The set is concurrent so listeners can be added or removed from any thread while the
        // render loop iterates. Iteration order is not defined.
        frameListeners.add((viewPanel, millisecondsPassed) -> camera.onFrame(millisecondsPassed));
        frameListeners.add(inputManager);

        // Arm the always-on diagnostics.
        Diagnostics.install();
        // Registered as a live source so snapshots track current state
        // and resizes.
        Telemetry.registerSource("view", () -> String.format(
                "fps=%.1f targetFps=%d size=%dx%d renderThreads=%d",
                getMeasuredFPS(), getTargetFPS(), getWidth(), getHeight(), getNumRenderThreads()));

        keyboardFocusStack = new KeyboardFocusStack(this);

        initializeCanvas();

        // Detect and start optional input devices.
        deviceHotplug = new DeviceHotplug(this);

        lightingManager.setAmbientLight(new Color(50, 50, 50));

        // Schedule a repaint when the view is resized or shown, and start the
        // render thread once the panel is showing and has a non-zero size.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                viewRepaintNeeded = true;
                startRenderThreadIfReady();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                viewRepaintNeeded = true;
                startRenderThreadIfReady();
            }
        });
    }

    private void startRenderThreadIfReady() {
        if (isShowing() && getWidth() > 0 && getHeight() > 0) {
            startRenderThread();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public KeyboardFocusStack getKeyboardFocusStack() {
        return keyboardFocusStack;
    }

    public ShapeCollection getRootShapeCollection() {
        return rootShapeCollection;
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    public void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(640, 480);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public RenderingContext getRenderingContext() {
        return renderingContext;
    }

    public DeveloperTools getDeveloperTools() {
        return developerTools;
    }

    public DebugLogBuffer getDebugLogBuffer() {
        return debugLogBuffer;
    }

    public BufferedImage getLastFrameImage() {
        return lastFrameImage;
    }

    public LightingManager getLightingManager() {
        return lightingManager;
    }

    /**
     * Enable global illumination with the default 2-thread pool. Returns
     * the {@code GlobalIllumination} instance so callers can configure it.
     */
    public GlobalIllumination enableGlobalIllumination() {
        return enableGlobalIllumination(2);
    }

    public synchronized GlobalIllumination enableGlobalIllumination(int threadCount) {
        return enableGlobalIllumination(threadCount, null);
    }

    /**
     * Enable global illumination. The optional {@code configurer} runs after
     * construction and before {@link GlobalIllumination#start()}.
     * Idempotent.
     */
    public synchronized GlobalIllumination enableGlobalIllumination(
            int threadCount, Consumer<GlobalIllumination> configurer) {
        if (globalIllumination == null) {
            globalIllumination = new GlobalIllumination(
                    rootShapeCollection,
                    lightingManager,
                    threadCount,
                    () -> getCamera().getTransform().getTranslation());
            if (configurer != null) configurer.accept(globalIllumination);
            globalIllumination.start();
            // The bake updates lightmaps in the background: redraw every half second until it
            // has converged with nothing left to catch up, then once more.
            final GlobalIllumination gi = globalIllumination;
            final long[] lastBakeRepaint = {0};
            final boolean[] bakeShownSettled = {false};
            addFrameListener((panel, milliseconds) -> {
                final long now = System.currentTimeMillis();
                if (now - lastBakeRepaint[0] < 500) return false;
                final boolean settled = gi.isConverged() && gi.getStatus().catchUpPending == 0;
                if (settled && bakeShownSettled[0]) return false;
                bakeShownSettled[0] = settled;
                lastBakeRepaint[0] = now;
                return true;
            });
        }
        return globalIllumination;
    }

    public GlobalIllumination getGlobalIllumination() {
        return globalIllumination;
    }

    /**
     * Toggle the developer tools window: close it if it is open, otherwise
     * open it.
     */
    public void showDeveloperToolsPanel() {

        if (developerToolsPanel != null && developerToolsPanel.isVisible()) {
            developerToolsPanel.dispose();
            developerToolsPanel = null;
            return;
        }

        Frame parentFrame = null;

        // Try to find the parent frame for proper positioning
        Container parent = getParent();
        while (parent != null) {
            if (parent instanceof Frame) {
                parentFrame = (Frame) parent;
                break;
            }
            parent = parent.getParent();
        }

        // Create and show the developer tools panel
        developerToolsPanel = new DeveloperToolsPanel(parentFrame, this, developerTools, debugLogBuffer);
        developerToolsPanel.setVisible(true);
    }

    /**
     * No-op; the render thread draws through the buffer strategy.
     *
     * @param g the graphics context (unused)
     */
    @Override
    public void paint(Graphics g) {
        // Intentionally empty - rendering uses BufferStrategy.
    }

    /**
     * No-op; the render thread draws through the buffer strategy.
     *
     * @param g the graphics context (unused)
     */
    @Override
    public void update(Graphics g) {
        // Intentionally empty - rendering uses BufferStrategy.
    }

    private void initializeCanvas() {
        setBackground(java.awt.Color.BLACK);
        setFocusable(true);
        // With focus traversal keys disabled, Tab and Shift+Tab reach the input handlers instead
        // of moving focus.
        setFocusTraversalKeysEnabled(false);
        // AWT repaint requests are ignored, and all drawing goes through the buffer strategy.
        setIgnoreRepaint(true);
        setVisible(true);
    }

    /**
     * When the Canvas is added to a container, we request initial focus.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Focus is requested once the peer exists, after super.addNotify().
        requestFocus();
    }

    /**
     * Create or recreate the buffer strategy if needed.
     */
    private void ensureBufferStrategy() {
        if (bufferStrategyInitialized && bufferStrategy != null) {
            return;
        }

        // Canvas must be displayable before creating buffer strategy
        if (!isDisplayable() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        try {
            createBufferStrategy(NUM_BUFFERS);
            bufferStrategy = getBufferStrategy();
            if (bufferStrategy != null) {
                // The new strategy is cleared to black and shown once so the first screen holds no
                // leftover content.
                bufferStrategyInitialized = true;
                Graphics2D g = null;
                try {
                    g = (Graphics2D) bufferStrategy.getDrawGraphics();
                    if (g != null) {
                        g.setColor(java.awt.Color.BLACK);
                        g.fillRect(0, 0, getWidth(), getHeight());
                    }
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
                bufferStrategy.show();
                Toolkit.getDefaultToolkit().sync();
            }
        } catch (Exception e) {
            // Buffer strategy creation failed, will retry next frame
            bufferStrategy = null;
            bufferStrategyInitialized = false;
        }
    }

    private void renderFrame() {
        ensureBufferStrategy();

        // This happens before layout finishes or after a failed strategy creation. The frame is
        // skipped and retried next iteration.
        if (bufferStrategy == null || renderingContext == null) {
            debugLogBuffer.log("[VIEWPANEL] renderFrame ABORT: bufferStrategy=" + bufferStrategy + ", renderingContext=" + renderingContext);
            return;
        }

        // Tag this frame's trace spans with its slot.
        ThreadActivityRecorder.setFrameSlot(frameSlot);

        // Present gate: released once this slot's previous frame has been
        // presented. The paint continuation waits on it before overwriting
        // the slot's pixels.
        CountDownLatch previousFrameGate = renderingContext.presentGate;
        CountDownLatch frameGate = new CountDownLatch(1);
        renderingContext.presentGate = frameGate;

        // The stereo eyes share one previous-frame gate and one new gate, so the slot
        // opens again only after the frame built from both halves has been presented or
        // dropped.
        try {
            if (stereoModeEnabled) {
                int eyeWidth = renderingContext.width / 2;

                // Left eye
                flushCompletedPasses(passCounter - FRAMES_IN_FLIGHT);
                RenderingContext leftPass = transformPass(StereoEye.LEFT, eyeWidth, 0);
                submitPaintPass(StereoEye.LEFT, eyeWidth, 0, false, leftPass, previousFrameGate, frameGate);

                // Right eye
                flushCompletedPasses(passCounter - FRAMES_IN_FLIGHT);
                RenderingContext rightPass = transformPass(StereoEye.RIGHT, eyeWidth, eyeWidth);
                submitPaintPass(StereoEye.RIGHT, eyeWidth, eyeWidth, true, rightPass, previousFrameGate, frameGate);
            } else {
                // Mono rendering — one transform, one paint, one blit per frame.
                flushCompletedPasses(passCounter - FRAMES_IN_FLIGHT);
                RenderingContext pass = transformPass(StereoEye.NONE, renderingContext.width, 0);
                submitPaintPass(StereoEye.NONE, renderingContext.width, 0, true, pass, previousFrameGate, frameGate);
            }

            // Advance to the next frame slot. The vertex slot (passCounter)
            // is independent and keeps cycling.
            frameSlot = (frameSlot + 1) % FRAMES_IN_FLIGHT;
        } catch (Exception e) {
            debugLogBuffer.log("[VIEWPANEL] renderFrame exception: " + e.getMessage());
            e.printStackTrace();
            // Reinitialize buffer strategy on exception.
            bufferStrategyInitialized = false;
            bufferStrategy = null;
        }
    }

    /**
     * Publishes a finished frame and hands it to the presenting thread
     * through the mailbox. A frame still waiting in the mailbox is dropped
     * and its gate released.
     */
    private void presentFrame(RenderingContext context, CountDownLatch gate) {
        // This counts frames handed over, including ones later replaced in the mailbox, so the
        // measured rate can exceed what is actually shown.
        noteFramePosted();

        lastFrameImage = context.bufferedImage;

        // The mailbox keeps only the newest frame; the permit wakes the
        // presenting loop.
        PresentJob job = new PresentJob();
        job.context = context;
        job.gate = gate;
        // A frame already in the mailbox was never blitted. Releasing its gate lets its slot be
        // painted again.
        PresentJob dropped = mailboxFrame.getAndSet(job);
        if (dropped != null) {
            dropped.gate.countDown();
        }
        presentSignal.release();
    }

    /**
     * Presenting loop: waits for a signal, takes the newest frame from the
     * mailbox, paces presentation to {@link #PRESENT_RATE_LIMIT_FPS} while a
     * target frame rate is set, and blits the frame.
     */
    private void presentLoop() {
        long presentIntervalNanos = 1_000_000_000L / PRESENT_RATE_LIMIT_FPS;
        long nextPresent = System.nanoTime();

        while (presentThreadRunning) {
            try {
                // Permits can outnumber mailbox frames, because each post adds one and a newer
                // post replaces the older frame. Extra wake-ups find the mailbox empty.
                presentSignal.acquire();
            } catch (InterruptedException e) {
                return;
            }

            PresentJob job = mailboxFrame.getAndSet(null);
            if (job == null) {
                continue; // nothing waiting: already taken, or woken by stop()
            }

            if (targetFPS > 0) {
                // This is a fixed schedule. Example: 60 gives an interval of 16,666,666 ns.
                nextPresent += presentIntervalNanos;
                long sleep = nextPresent - System.nanoTime();
                if (sleep > 0) {
                    try {
                        // Thread.sleep takes milliseconds plus a nanosecond part below 1,000,000.
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                } else if (sleep < -presentIntervalNanos) {
                    nextPresent = System.nanoTime();
                }
            }

            try {
                blitFrame(job.context, job.gate);
            } catch (Throwable t) {
                debugLogBuffer.log("[VIEWPANEL] present failed: " + t);
                bufferStrategyInitialized = false;
                bufferStrategy = null;
            } finally {
                // The gate is released here even when the blit failed or was skipped. A second
                // countDown on a released latch has no effect.
                job.gate.countDown();
            }
        }
    }

    private void blitFrame(RenderingContext context, CountDownLatch gate) {
        if (bufferStrategy == null) {
            // No buffer strategy to present into; the caller releases the gate.
            return;
        }

        boolean trace = ThreadActivityRecorder.isEnabled();
        long t0 = trace ? System.nanoTime() : 0;
        try {
            // contentsRestored means the back buffer was lost and restored during the draw, so the
            // image is drawn again.
            do {
                Graphics2D g = null;
                try {
                    g = (Graphics2D) bufferStrategy.getDrawGraphics();
                    if (g != null) {
                        g.drawImage(context.bufferedImage, 0, 0, this);
                    }
                } catch (Exception e) {
                    debugLogBuffer.log("[VIEWPANEL] Blit exception: " + e.getMessage());
                    break;
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
            } while (bufferStrategy.contentsRestored());

            // Pixels are fully consumed — let the next frame into this slot.
            gate.countDown();

            // Check for lost contents after the blit.
            if (bufferStrategy.contentsLost()) {
                debugLogBuffer.log("[VIEWPANEL] Buffer contents LOST, reinitializing");
                bufferStrategyInitialized = false;
                bufferStrategy = null;
                return;
            }
            bufferStrategy.show();
            // Flush the toolkit's pipeline so the frame appears promptly.
            Toolkit.getDefaultToolkit().sync();
        } finally {
            if (trace) {
                ThreadActivityRecorder.record(11, t0, System.nanoTime());
            }
        }
    }

    /**
     * Flush the oldest pending paint pass: wait until it is fully painted,
     * build the occlusion pyramid, handle mouse events for its eye, draw
     * segment boundaries if enabled, and present the frame if this pass
     * completes it.
     */
    private void flushPendingPaint() {
        PendingPaint pending = pendingPaints.poll();
        if (pending == null) return;

        try {
            boolean trace = ThreadActivityRecorder.isEnabled();
            long t0 = trace ? System.nanoTime() : 0;
            // Waiting on ready first guarantees that latch has its final value, null or set,
            // before it is read.
            pending.ready.await();
            CountDownLatch latch = pending.latch;
            if (latch != null) latch.await();
            if (trace) {
                ThreadActivityRecorder.record(10, t0, System.nanoTime());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The pass is already removed from the queue, so an interrupt here drops it without
            // presenting.
            return;
        }

        // Build the occlusion pyramid from this pass's depth buffer.
        if (pending.segmentContexts != null && pending.context.occlusionPyramid != null) {
            pending.context.occlusionPyramid.buildFrom(
                    pending.context.depth, pending.context.width, pending.context.height);
        }

        // Mouse event handling, scoped to the eye that the cursor is in
        MouseEvent mouseEvent = pending.context.getMouseEvent();
        // A null mouse event counts as inside every eye. Otherwise x must lie in the half-open
        // range [eyeOffsetX, eyeOffsetX + eyeWidth).
        boolean mouseInThisEye = mouseEvent == null ||
                (mouseEvent.coordinate.x >= pending.eyeOffsetX &&
                        mouseEvent.coordinate.x < pending.eyeOffsetX + pending.eyeWidth);
        if (mouseInThisEye && pending.segmentContexts != null) {
            combineMouseResults(pending.segmentContexts, pending.context);
            // Only sets the flag, so a repaint requested meanwhile is not cleared.
            if (pending.context.handlePossibleComponentMouseEvent(getKeyboardFocusStack()))
                viewRepaintNeeded = true;
        }

        // Draw lines between screen segments.
        if (developerTools.showSegmentBoundaries) {
            RenderingContext ctx = pending.context;
            int tilesX = ctx.tilesX;
            int tilesY = ctx.tilesY;
            // This matches the tile height used when the tiles were built, so the lines fall on
            // tile edges. Example: height 480 with 8 rows gives lines at y = 60, 120 and so on up
            // to 420.
            int tileH = ctx.height / tilesY;
            int tileW = pending.eyeWidth / tilesX;
            int[] p = ctx.pixels;
            int pw = ctx.width;
            int ph = ctx.height;
            int red = 0xFF0000;
            for (int ty = 1; ty < tilesY; ty++) {
                int rowOffset = ty * tileH * pw;
                Arrays.fill(p, rowOffset + pending.eyeOffsetX, rowOffset + pending.eyeOffsetX + pending.eyeWidth, red);
            }
            for (int tx = 1; tx < tilesX; tx++) {
                int col = pending.eyeOffsetX + tx * tileW;
                for (int y = 0; y < ph; y++) p[y * pw + col] = red;
            }
        }

        // In stereo only the right-eye pass presents, so the frame goes out after both halves are
        // flushed.
        if (pending.lastPassOfFrame) {
            presentFrame(pending.context, pending.frameGate);
        }
    }

    /**
     * Flush pending passes in order for as long as each is either fully
     * painted or at or before {@code maxPassIndex} (those are waited for).
     * Passing {@code Long.MAX_VALUE} flushes everything.
     */
    private void flushCompletedPasses(long maxPassIndex) {
        while (true) {
            PendingPaint head = pendingPaints.peek();
            if (head == null) return;
            // A pass at or before maxPassIndex is waited for even if unfinished. A later pass is
            // flushed only when already done, and the first unfinished later pass stops the scan,
            // which keeps submission order.
            boolean mustComplete = head.passIndex <= maxPassIndex;
            // After a failed continuation the latch stays null. Such a pass never counts as done
            // and is flushed only once it falls inside the window.
            boolean done = head.ready.getCount() == 0 &&
                    (head.latch != null && head.latch.getCount() == 0);
            if (!mustComplete && !done) return;
            flushPendingPaint();
        }
    }

    /**
     * Fill one tile's pixels with the background colour and reset its depth.
     */
    private void clearSegmentPixels(SegmentRenderingContext ctx) {
        // This packs the colour as 0xRRGGBB with no alpha. Example: (50, 50, 50) gives 0x323232.
        int bgColorRgb = (backgroundColor.r << 16) | (backgroundColor.g << 8) | backgroundColor.b;
        int width = ctx.width;
        int[] pixels = ctx.pixels;
        int renderMinX = ctx.renderMinX;
        int renderMaxX = ctx.renderMaxX;
        float[] depth = ctx.depth;
        for (int py = ctx.renderMinY; py < ctx.renderMaxY; py++) {
            int rowOffset = py * width;
            // Fill only THIS tile's columns within the row; neighbours own the rest.
            Arrays.fill(pixels, rowOffset + renderMinX, rowOffset + renderMaxX, bgColorRgb);
            Arrays.fill(depth, rowOffset + renderMinX, rowOffset + renderMaxX, Float.NEGATIVE_INFINITY);
        }
    }

    /**
     * Find the first object under mouse cursor.
     * We keep the non-null result of the first segment that has it
     * instead of last. This is a trade-off, as two objects in
     * different segments may overlap, yet we don't
     * have the parameter to understand which one is "ahead".
     */
    private void combineMouseResults(SegmentRenderingContext[] segmentContexts, RenderingContext ctx) {
        // Segments are in row-major order, so ties go to the topmost, then leftmost, tile.
        for (SegmentRenderingContext segment : segmentContexts) {
            MouseInteractionController hit = segment.getSegmentMouseHit();
            if (hit != null) {
                ctx.setCurrentObjectUnderMouseCursor(hit,
                        segment.getSegmentMouseHitU(),
                        segment.getSegmentMouseHitV());
                return;
            }
        }
    }

    /**
     * Request a repaint of the view. Does not do the rendering immediately, but
     * instead asks for repaint when time is most suitable.
     */
    public void repaintDuringNextViewUpdate() {
        viewRepaintNeeded = true;
        startRenderThreadIfReady();
    }

    /**
     * Set the desired frame rate. The View will still only render the view
     * when as response to user interaction, mouse movement and touch device
     * interaction.
     * <p>
     * The fixed frame rate just simulates the game engine constant rendering motion.
     * <p>
     * 0 or negative means unlimited frame rate.
     */
    public void setFrameRate(int frameRate) {
        targetFPS = frameRate;
    }

    public int getTargetFPS() {
        return targetFPS;
    }

    /**
     * Measured presentation rate, sampled over half-second windows. Returns 0
     * when more than a second has passed since the current window started.
     */
    public double getMeasuredFPS() {
        // A window older than a second means no frames are arriving, so 0 is reported instead of a
        // stale rate.
        if (fpsWindowStartNanos != 0
                && System.nanoTime() - fpsWindowStartNanos > 1_000_000_000L) {
            return 0;
        }
        return measuredFPS;
    }

    /**
     * Called from {@link #presentFrame} for every frame handed to the
     * presenter. Feeds the measured frame rate.
     */
    private void noteFramePosted() {
        fpsWindowFrames++;
        long now = System.nanoTime();
        // The first frame only opens the window, and its count is discarded. Example: 30 frames
        // over 0.5 s give 60.
        if (fpsWindowStartNanos == 0) {
            fpsWindowStartNanos = now;
            fpsWindowFrames = 0;
            return;
        }
        long elapsed = now - fpsWindowStartNanos;
        // Close the window after half a second.
        if (elapsed >= 500_000_000L) {
            measuredFPS = fpsWindowFrames * 1_000_000_000.0 / elapsed;
            fpsWindowStartNanos = now;
            fpsWindowFrames = 0;
        }
    }

    /**
     * Get the number of render threads used by the paint pool.
     */
    public int getNumRenderThreads() {
        return numRenderThreads;
    }

    /**
     * Set the number of render threads. Determines the tile grid from the
     * next frame on, and the size of the worker pool when it is created.
     * Must be at least 1.
     */
    public void setNumRenderThreads(int count) {
        if (count < 1)
            throw new IllegalArgumentException("Render thread count must be at least 1, got: " + count);
        this.numRenderThreads = count;
        viewRepaintNeeded = true;
    }

    /**
     * Stereo inter-pupillary distance in centimeters, initialised from
     * {@link EngineConfig}.
     */
    private double stereoIPD = EngineConfig.getIpdCm();

    /**
     * Whether stereo rendering is enabled.
     * When enabled, the scene is rendered twice per frame —
     * once for the left eye and once for the right eye —
     * with a virtual camera offset for stereoscopic depth perception.
     */
    private boolean stereoModeEnabled = false;

    public boolean isStereoModeEnabled() {
        return stereoModeEnabled;
    }

    public void setStereoModeEnabled(boolean enabled) {
        this.stereoModeEnabled = enabled;
        viewRepaintNeeded = true;
    }

    public double getStereoIPD() {
        return stereoIPD;
    }

    public void setStereoIPD(double ipd) {
        this.stereoIPD = ipd;
        viewRepaintNeeded = true;
    }

    /**
     * Render-thread half of a pass: offset the camera for the eye, build the
     * pass context and begin transforming the shapes.
     */
    private RenderingContext transformPass(StereoEye eye, int width, int offsetX) {
        boolean trace = ThreadActivityRecorder.isEnabled();
        long t0 = trace ? System.nanoTime() : 0;

        Camera camera = getCamera();
        Point3D location = camera.getTransform().getTranslation();
        double originalX = location.x, originalY = location.y, originalZ = location.z;

        // Apply per-eye IPD offset to the camera position
        if (eye != StereoEye.NONE) {
            // The camera moves by half the IPD to each side, along its own right axis (row 0 of
            // its rotation). Example: 6.5 gives -3.25 for the left eye and +3.25 for the right.
            double ipdOffset = (eye == StereoEye.LEFT) ? -stereoIPD / 2.0 : stereoIPD / 2.0;
            var rotation = camera.getTransform().getRotation().toMatrix();
            location.x += rotation.m00 * ipdOffset;
            location.y += rotation.m01 * ipdOffset;
            location.z += rotation.m02 * ipdOffset;
        }

        try {
            // The pass context copies the frame slot, then narrows itself to one eye's columns.
            // Projection centre and scale follow the eye width. Example: width 640 gives centre x
            // 320 and scale 213.33.
            RenderingContext passContext = new RenderingContext(renderingContext);
            passContext.stereoEye = eye;
            passContext.stereoViewportWidth = width;
            passContext.stereoViewportOffsetX = offsetX;

            // Each pass only touches its own column range (full height).
            passContext.renderMinX = offsetX;
            passContext.renderMaxX = offsetX + width;
            passContext.centerCoordinate.x = width / 2.0;
            passContext.projectionScale = width / 3.0;
            // This is taken before submitPaintPass increments passCounter, so it matches that
            // pass's passIndex.
            passContext.vertexSlot = (int) (passCounter % FRAMES_IN_FLIGHT);

            rootShapeCollection.transformShapesBegin(getCamera(), passContext);
            return passContext;
        } finally {
            // The camera translation is changed in place, so it is restored even when the
            // transform throws. Nothing after this line sees the eye offset.
            location.x = originalX;
            location.y = originalY;
            location.z = originalZ;
            if (trace) ThreadActivityRecorder.record(9, t0, System.nanoTime());
        }
    }

    /**
     * Register a paint pass for an already-transformed context and hand its
     * paint continuation to the worker pool. Returns immediately; the pass is
     * consumed later by {@link #flushPendingPaint()}.
     */
    private void submitPaintPass(StereoEye eye, int width, int offsetX,
                                  boolean lastPassOfFrame, RenderingContext passContext,
                                  CountDownLatch previousFrameGate, CountDownLatch frameGate) {
        RenderingContext ctx = renderingContext;
        int tilesX = ctx.tilesX;
        int tilesY = ctx.tilesY;
        int height = ctx.height;
        int vertexSlot = passContext.vertexSlot;

        ExecutorService executor = getOrCreateTransformExecutor();

        // The pass is queued, and passCounter advanced, before the continuation is submitted. The
        // next flushCompletedPasses call then already counts it.
        PendingPaint pending = new PendingPaint();
        // This is the frame slot, not passContext. The flush reads the slot's depth, pixels and
        // mouse state, which every tile of every eye writes into.
        pending.context = ctx;
        pending.eyeOffsetX = offsetX;
        pending.eyeWidth = width;
        pending.lastPassOfFrame = lastPassOfFrame;
        pending.passIndex = passCounter;
        pending.frameGate = frameGate;
        pendingPaints.addLast(pending);
        passCounter++;

        // Trace kind for this pass's paint spans, distinguished by frame slot.
        int tracePaintKind = 3 + ThreadActivityRecorder.frameSlot();

        // Paint continuation: drain transformed shapes, wait until the slot's
        // previous frame has been presented, sort, bin into tiles, then fan
        // out one paint task per tile.
        executor.submit(() -> {
            boolean trace = ThreadActivityRecorder.isEnabled();
            long t0 = trace ? System.nanoTime() : 0;
            try {
                long ts = trace ? System.nanoTime() : 0;
                // Draining touches no pixels, so it runs before the gate wait and can overlap
                // presentation of the slot's previous frame.
                rootShapeCollection.drainTransformShapes(passContext);
                if (trace) {
                    ThreadActivityRecorder.record(13, ts, System.nanoTime());
                    ts = System.nanoTime();
                }
                // Don't overwrite pixels that may still be waiting to be presented.
                if (!previousFrameGate.await(2, TimeUnit.SECONDS)) {
                    debugLogBuffer.log("[VIEWPANEL] present gate timeout — presenting may be stuck");
                }
                if (trace) {
                    ThreadActivityRecorder.record(10, ts, System.nanoTime());
                }
                // Depth-order this pass's primitives.
                ts = trace ? System.nanoTime() : 0;
                rootShapeCollection.sortShapes(vertexSlot, executor);
                if (trace) {
                    ThreadActivityRecorder.record(14, ts, System.nanoTime());
                }
                // Bin primitives into screen tiles.
                rootShapeCollection.binShapesForTiles(vertexSlot, tilesX, tilesY,
                        offsetX, width, height, executor);
                int tileW = width / tilesX;
                int tileH = height / tilesY;
                int numSegments = tilesX * tilesY;
                // Right-eye tile ids follow the left eye's. Example: a 4x3 grid gives the left eye
                // ids 0 to 11 and the right eye ids 12 to 23.
                int segmentIndexOffset = (eye == StereoEye.RIGHT) ? numSegments : 0;
                SegmentRenderingContext[] segmentContexts = new SegmentRenderingContext[numSegments];
                for (int ty = 0; ty < tilesY; ty++) {
                    int minY = ty * tileH;
                    // The last row and column take the remainder of the integer division. Example:
                    // width 641 with 4 columns gives tileW 160, and the last tile covers 480 to
                    // 641.
                    int maxY = (ty == tilesY - 1) ? height : (ty + 1) * tileH;
                    for (int tx = 0; tx < tilesX; tx++) {
                        int minX = offsetX + tx * tileW;
                        int maxX = (tx == tilesX - 1) ? offsetX + width : minX + tileW;
                        int segmentIndex = ty * tilesX + tx;
                        int id = segmentIndexOffset + segmentIndex;
                        SegmentRenderingContext segmentContext = new SegmentRenderingContext(passContext, minY, maxY, id);
                        segmentContext.vertexSlot = vertexSlot;
                        segmentContext.renderMinX = minX;
                        segmentContext.renderMaxX = maxX;
                        segmentContexts[segmentIndex] = segmentContext;
                    }
                }

                // One paint task per segment. countDown in finally — a
                // throwing paint task must not hang the flush waiting on the latch.
                CountDownLatch latch = new CountDownLatch(numSegments);
                for (int s = 0; s < numSegments; s++) {
                    int segmentIndex = s;
                    // Alternate Segments debug: paint half the grid, leaving
                    // the other half showing the previous frame's pixels so
                    // the boundary seam is unmistakable.
                    if (developerTools.renderAlternateSegments && segmentIndex % 2 == 1) {
                        latch.countDown();
                    } else {
                        executor.submit(() -> {
                            long pt0 = trace ? System.nanoTime() : 0;
                            try {
                                clearSegmentPixels(segmentContexts[segmentIndex]);
                                rootShapeCollection.paintShapes(segmentContexts[segmentIndex]);
                            } finally {
                                if (trace) ThreadActivityRecorder.record(tracePaintKind, pt0, System.nanoTime());
                                latch.countDown();
                            }
                        });
                    }
                }
                // These are published only after every tile task has been queued. Waiting on ready
                // gives the render thread a happens-before edge to both fields.
                pending.segmentContexts = segmentContexts;
                pending.latch = latch;
            } catch (Throwable t) {
                // Latch and segment contexts may stay unset; the flush then
                // skips the per-segment work for this pass.
                debugLogBuffer.log("[VIEWPANEL] paint continuation failed: " + t);
                t.printStackTrace();
            } finally {
                if (trace) ThreadActivityRecorder.record(12,
                        t0, System.nanoTime());
                // This always runs, even when the continuation throws. Without it
                // flushPendingPaint would block forever on ready.
                pending.ready.countDown();
            }
        });

        // Without pipelining each pass is painted and flushed before the next transform starts, so
        // frames run strictly one after another.
        if (!pipelineEnabled) {
            flushCompletedPasses(Long.MAX_VALUE);
        }
        // With pipelining, pending passes are flushed lazily before later
        // passes, so a frame's paint overlaps the next frame's transform.
    }

    private static int defaultRenderThreadCount() {
        // About three quarters of the cores, with one left free and at least one thread. Example:
        // 8 cores give min(6, 7) = 6, 2 cores give 1, and 1 core gives max(1, 0) = 1.
        int cores = Runtime.getRuntime().availableProcessors();
        return Math.max(1, Math.min((int) Math.round(cores * 0.75), cores - 1));
    }

    /**
     * Returns the worker pool, creating it with {@link #numRenderThreads}
     * daemon workers if it doesn't exist yet or has been shut down.
     */
    private ExecutorService getOrCreateTransformExecutor() {
        if (transformExecutor == null || transformExecutor.isShutdown()) {
            // The pool size is fixed when the pool is created. Later changes to numRenderThreads
            // reshape the tile grid but not the pool until it is recreated.
            int threads = numRenderThreads;
            AtomicInteger workerCounter = new AtomicInteger();
            // Async mode (the last argument) runs forked tasks that are never joined in FIFO
            // order. Daemon workers do not keep the JVM alive.
            transformExecutor = new ForkJoinPool(threads, pool -> {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("e3d-worker-" + workerCounter.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }, null, true);
        }
        return transformExecutor;
    }

    /**
     * The space mouse found by device hotplug, or null.
     */
    public SpaceNavigatorHid getSpaceMouse() {
        return deviceHotplug == null ? null : deviceHotplug.getSpaceMouse();
    }

    /**
     * The head tracker found by device hotplug, or null.
     */
    public HeadTracker getHeadTracker() {
        return deviceHotplug == null ? null : deviceHotplug.getHeadTracker();
    }

    /**
     * Stop the render loop and shut down the worker pool.
     */
    public void stop() {
        if (deviceHotplug != null) {
            deviceHotplug.stop();
            deviceHotplug = null;
        }
        if (globalIllumination != null) {
            globalIllumination.stop();
            globalIllumination = null;
        }
        // Stop both loops; the present thread blocks in acquire(), so wake it.
        // A frame still waiting in the mailbox is dropped and its gate released.
        renderThreadRunning = false;
        presentThreadRunning = false;
        presentSignal.release();
        PresentJob queued = mailboxFrame.getAndSet(null);
        if (queued != null) {
            queued.gate.countDown();
        }
        // Interrupt and join the render thread so it stops rendering.
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            renderThread = null;
        }
        // Discard any pending paint passes.
        pendingPaints.clear();

        if (transformExecutor != null)
            transformExecutor.shutdownNow();
    }

    /**
     * Spawns the render thread on first call. Idempotent; safe to invoke
     * once the panel is laid out and ready to paint. Called from the
     * component listeners and from {@link #repaintDuringNextViewUpdate()}.
     */
    private synchronized void startRenderThread() {
        if (renderThread != null) {
            return;
        }
        renderThreadRunning = true;
        renderThread = new Thread(this::renderLoop, "e3d-render");
        renderThread.setDaemon(true);
        renderThread.start();
        // The presenter drains the frame mailbox off the render thread.
        if (!presentThreadRunning) {
            presentThreadRunning = true;
            presentThread = new Thread(this::presentLoop, "e3d-present");
            presentThread.setDaemon(true);
            presentThread.start();
        }
    }

    private void renderLoop() {
        nextFrameTime = System.currentTimeMillis();
        while (renderThreadRunning) {
            try {
                ensureThatViewIsUpToDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (maintainTargetFps()) {
                break;
            }
        }
    }

    /**
     * Sleep the render thread until the next FPS-target tick. Returns true
     * when the sleep was interrupted and the caller should exit.
     */
    private boolean maintainTargetFps() {
        if (targetFPS <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The step is in whole milliseconds. Example: 60 gives 16 ms, which is about 62.5 frames
        // per second.
        nextFrameTime += 1000 / targetFPS;
        // A late loop restarts the schedule from now instead of rendering back-to-back frames to
        // catch up.
        if (nextFrameTime < now) {
            nextFrameTime = now;
        }
        long sleepTime = nextFrameTime - now;
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // stop() interrupts the thread; signal the caller to exit.
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return false;
    }

    /**
     * We need to ensure that view is up to date.
     * Otherwise, mouse movements and user interactions may be missed.
     * <p>
     * When something has changed, we re-render the view image and
     * present it.
     */
    void ensureThatViewIsUpToDate() {
        maintainRenderingContext();

        int millisecondsPassedSinceLastUpdate = getMillisecondsPassedSinceLastUpdate();
        // Listeners run every iteration even when nothing is drawn, so elapsed time keeps reaching
        // the camera and the input manager.
        boolean renderFrame = notifyFrameListeners(millisecondsPassedSinceLastUpdate);

        // Render every loop iteration when the target FPS is unlimited.
        if (targetFPS <= 0)
            renderFrame = true;

        if (viewRepaintNeeded) {
            viewRepaintNeeded = false;
            renderFrame = true;
        }

        if (getWidth() <= 0 || getHeight() <= 0 || !renderFrame) {
            // No frame this iteration; flush the pending passes so finished
            // frames still get presented.
            flushCompletedPasses(Long.MAX_VALUE);
            return;
        }
        renderFrame();
    }

    /**
     * Recreates the frame contexts when the panel size or tile layout changed.
     * Otherwise, retains and uses the existing ones.
     * <p>
     * When the canvas hasn't laid out yet (size is zero), releases any
     * existing frame contexts rather than allocating zero-size ones.
     */
    private void maintainRenderingContext() {

        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0) {
            // All three slots are created together, so checking slot 0 covers all of them.
            if (frameContexts[0] != null) {
                // As on a resize: queued passes are flushed and a queued present is dropped before
                // the slots they point at are disposed.
                flushCompletedPasses(Long.MAX_VALUE);
                PresentJob pending = mailboxFrame.getAndSet(null);
                if (pending != null) {
                    pending.gate.countDown();
                }
                frameContexts[0].dispose();
                frameContexts[1].dispose();
                frameContexts[2].dispose();
                frameContexts[0] = null;
                frameContexts[1] = null;
                frameContexts[2] = null;
                renderingContext = null;

                pendingPaints.clear();
            }
            return;
        }

        // Tile grid for the render fan-out, shaped after one viewport.
        int viewportCount = stereoModeEnabled ? 2 : 1;
        int viewportWidth = width / viewportCount;
        int targetTiles = Math.max(1, numRenderThreads * TILES_PER_THREAD);
        // The grid aims for numRenderThreads * TILES_PER_THREAD tiles shaped like one viewport.
        // Example: 8 threads target 80 tiles. A 640x480 viewport gives tilesX = round(sqrt(80 *
        // 640 / 480)) = 10 and tilesY = 8. The clamps keep every tile at least one pixel wide and
        // high.
        int tilesX = Math.max(1, Math.min(viewportWidth,
                (int) Math.round(Math.sqrt((double) targetTiles * viewportWidth / height))));
        int tilesY = Math.max(1, Math.min(height,
                (int) Math.round((double) targetTiles / tilesX)));

        // Rebuild all slots from scratch when the view settings change.
        if (frameContexts[0] == null
                || frameContexts[0].width != width
                || frameContexts[0].height != height
                || frameContexts[0].tilesX != tilesX
                || frameContexts[0].tilesY != tilesY
                || frameContexts[0].viewportCount != viewportCount) {
            // Queued passes point at the old slots, so they are all flushed before those slots are
            // disposed.
            flushCompletedPasses(Long.MAX_VALUE);
            // Don't strand a queued present against the buffers about to go.
            PresentJob pending = mailboxFrame.getAndSet(null);
            if (pending != null) {
                pending.gate.countDown();
            }
            for (int p = 0; p < FRAMES_IN_FLIGHT; p++) {
                if (frameContexts[p] != null) {
                    frameContexts[p].dispose();
                }
                RenderingContext c = new RenderingContext(width, height, tilesX, tilesY, viewportCount);
                c.developerTools = developerTools;
                c.debugLogBuffer = debugLogBuffer;
                c.lightingManager = lightingManager;
                frameContexts[p] = c;
            }
        }
        // A slot is chosen anew each iteration, because renderFrame advances frameSlot after
        // every rendered frame.
        renderingContext = frameContexts[frameSlot];

        // Seat this engine's pool on the context before preparing it for the
        // new frame.
        renderingContext.transformExecutor = getOrCreateTransformExecutor();
        renderingContext.prepareForNewFrameRendering();
    }

    /**
     * @param millisecondsPassedSinceLastUpdate milliseconds passed since last update
     * @return true if something has changed (frame needs to be re-rendered), otherwise false.
     */
    private boolean notifyFrameListeners(int millisecondsPassedSinceLastUpdate) {

        boolean reRenderFrame = false;

        for (FrameListener frameListener : frameListeners) {
            if (frameListener.onFrame(this, millisecondsPassedSinceLastUpdate))
                reRenderFrame = true;
        }

        return reRenderFrame;
    }

    private int getMillisecondsPassedSinceLastUpdate() {
        long currentTime = System.currentTimeMillis();

        // The first call reports 0 elapsed.
        if (lastUpdateMillis == 0)
            lastUpdateMillis = currentTime;

        int millisecondsPassedSinceLastUpdate = (int) (currentTime - lastUpdateMillis);
        lastUpdateMillis = currentTime;
        return millisecondsPassedSinceLastUpdate;
    }

    public void removeFrameListener(FrameListener frameListener) {
        frameListeners.remove(frameListener);
    }

}
