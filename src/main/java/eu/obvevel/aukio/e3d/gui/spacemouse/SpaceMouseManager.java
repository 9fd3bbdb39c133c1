package eu.obvevel.aukio.e3d.gui.spacemouse;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

/**
 * Hot-plug watcher for SpaceNavigator devices.
 *
 * <p>Polls {@link SpaceNavigatorHid#open()} on a background thread; when a device
 * appears it is started and a {@link SpaceMouseController} is registered as a
 * FrameListener on the ViewPanel. When the device disappears it is stopped and the
 * controller unregistered; the next poll reattaches on reconnect. The absent-device
 * cost is one {@code /sys/class/hidraw} directory scan per interval.
 */
public final class SpaceMouseManager {

    private static final long POLL_INTERVAL_MS = 2000;

    private final ViewPanel viewPanel;
    private final Thread thread;
    /**
     * stop() writes this from another thread, while the poll thread reads it.
     */
    private volatile boolean running = true;

    private SpaceNavigatorHid device;
    private SpaceMouseController controller;
    private boolean failureReported;

    public SpaceMouseManager(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        this.thread = new Thread(this::pollLoop, "spacemouse-hotplug");
        // Daemon, so a running poll loop does not keep the JVM alive.
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    /** Currently attached device, or null. */
    public SpaceNavigatorHid getDevice() {
        return device;
    }

    /** Current controller, or null when no device is attached. */
    public SpaceMouseController getController() {
        return controller;
    }

    public void stop() {
        running = false;
        // Wakes the poll thread out of its sleep so that it exits within the join timeout.
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A poll thread still blocked in opening the device disconnects on its way out instead, so
        // the two never touch the fields at once.
        if (!thread.isAlive())
            disconnect();
    }

    private void pollLoop() {
        while (running) {
            poll();
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Releases what a poll attached after stop() began.
        disconnect();
    }

    private void poll() {
        // detect disconnect
        if (device != null && !device.isRunning()) {
            System.out.println("spacemouse: disconnected");
            disconnect();
        }

        if (device != null)
            return;

        // detect (re)connect
        SpaceNavigatorHid opened = null;
        try {
            opened = SpaceNavigatorHid.open();
            if (opened == null)
                return;

            // Started before the controller is registered, because onFrame returns false while the
            // device is not running.
            opened.start();
            device = opened;
            controller = new SpaceMouseController(device, viewPanel);
            viewPanel.addFrameListener(controller);
            // Re-arms the one-time failure message after each successful attach.
            failureReported = false;
            System.out.println("spacemouse: " + device.getModel()
                    + " detected — cap moves the camera, left button brakes");

        } catch (Exception e) {
            // Removes a registered controller and stops and closes the opened device, and leaves
            // device null so that the next poll retries.
            disconnect();
            if (opened != null)
                opened.stop();
            device = null;
            if (!failureReported) {
                failureReported = true;
                System.err.println("spacemouse unavailable: " + e.getMessage());
            }
        }
    }

    private void disconnect() {
        if (controller != null) {
            viewPanel.removeFrameListener(controller);
            controller = null;
        }
        if (device != null) {
            device.stop();
            device = null;
        }
    }
}
