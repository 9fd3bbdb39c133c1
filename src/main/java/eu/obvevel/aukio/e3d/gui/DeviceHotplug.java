package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.gui.headtrack.HeadTracker;
import eu.obvevel.aukio.e3d.gui.headtrack.HeadTrackingManager;
import eu.obvevel.aukio.e3d.gui.spacemouse.SpaceMouseManager;
import eu.obvevel.aukio.e3d.gui.spacemouse.SpaceNavigatorHid;

/**
 * The optional input devices of a {@link ViewPanel}: starts a {@link SpaceMouseManager} and a
 * {@link HeadTrackingManager}, which attach a device to the panel whenever one is plugged in.
 */
public class DeviceHotplug {

    private final SpaceMouseManager spaceMouseManager;

    private final HeadTrackingManager headTrackingManager;

    public DeviceHotplug(final ViewPanel viewPanel) {
        spaceMouseManager = new SpaceMouseManager(viewPanel);
        headTrackingManager = new HeadTrackingManager(viewPanel);
        spaceMouseManager.start();
        headTrackingManager.start();
    }

    /**
     * The attached space mouse, or null.
     */
    public SpaceNavigatorHid getSpaceMouse() {
        return spaceMouseManager.getDevice();
    }

    /**
     * The attached head tracker, or null.
     */
    public HeadTracker getHeadTracker() {
        return headTrackingManager.getTracker();
    }

    /**
     * Stops both watchers and detaches their devices.
     */
    public void stop() {
        spaceMouseManager.stop();
        headTrackingManager.stop();
    }
}
