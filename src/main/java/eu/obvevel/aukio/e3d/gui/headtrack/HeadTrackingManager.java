package eu.obvevel.aukio.e3d.gui.headtrack;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

/**
 * Owns head-tracking lifecycle for a {@link ViewPanel}. A background poller
 * checks every {@link #POLL_INTERVAL_MS} whether the RayNeo glasses are
 * connected: on connect it opens the device and registers a
 * {@link HeadLookController} as a frame listener on the panel; on disconnect it
 * closes the device and unregisters the controller. Status messages
 * ("... detected, calibrating", "... disconnected") are printed each transition,
 * and a failure to open the device is reported once.
 */
public final class HeadTrackingManager {

    private static final long POLL_INTERVAL_MS = 2000;

    private final ViewPanel viewPanel;
    private final Thread thread;
    private volatile boolean running = true;

    /**
     * Both are null while no device is connected, so getTracker() may return null.
     */
    private HeadTracker tracker;
    private HeadLookController controller;
    private boolean failureReported;

    public HeadTrackingManager(final ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        this.thread = new Thread(this::pollLoop, "head-tracking-hotplug");
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public HeadTracker getTracker() {
        return tracker;
    }

    /**
     * Disconnects and stops the poller. Blocks for up to a second while the
     * thread winds down.
     */
    public void stop() {
        running = false;
        // Wakes the poller out of its sleep so the join normally returns well before the timeout.
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A poller still blocked in opening the device disconnects on its way out instead, so the
        // two never touch the fields at once.
        if (!thread.isAlive())
            disconnect();
    }

    private void pollLoop() {
        while (running) {
            poll();
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Releases what a poll attached after stop() began.
        disconnect();
    }

    private void poll() {
        // Reap a tracker whose IMU loop has died (the device was unplugged).
        // This clears the controller too, so on a hot re-plug the next poll
        // reconnects and re-enables the stream.
        if (tracker != null && !tracker.isRunning()) {
            System.out.println("head tracking: glasses disconnected");
            disconnect();
        }

        if (tracker != null)
            return;

        RayNeoHid glasses = null;
        try {
            glasses = RayNeoHid.open();
            if (glasses == null)
                return; // not present on the bus - silent retry

            // Registered only after start(); the controller does nothing until the tracker reports
            // calibrated.
            tracker = new HeadTracker(glasses);
            tracker.start();
            controller = new HeadLookController(tracker, viewPanel);
            viewPanel.addFrameListener(controller);
            // Reset so a later failure is reported again.
            failureReported = false;
            System.out.println("head tracking: RayNeo glasses detected, calibrating (hold still for a second)");
        } catch (final Exception e) {
            // Glasses that no tracker took are closed here; a tracker that took them closes them
            // when disconnect stops it, and its listener is removed.
            if (tracker == null && glasses != null)
                glasses.close();
            disconnect();
            tracker = null;
            if (!failureReported) {
                failureReported = true;
                System.err.println("head tracking unavailable: " + e.getMessage());
            }
        }
    }

    private void disconnect() {
        // The listener is removed first so no frame uses a tracker that is being stopped.
        if (controller != null) {
            viewPanel.removeFrameListener(controller);
            controller = null;
        }
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
    }
}
