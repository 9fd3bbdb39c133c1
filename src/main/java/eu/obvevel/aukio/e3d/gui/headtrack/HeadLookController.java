package eu.obvevel.aukio.e3d.gui.headtrack;

import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Quaternion;

import java.awt.event.KeyEvent;

/**
 * Drives the e3d camera rotation from head tracking.
 *
 * <ul>
 *   <li>Looking around never requires holding a key.</li>
 *   <li>Press the <b>Scroll Lock</b> key to recenter at the current head
 *       pose.</li>
 * </ul>
 * <p>
 * The <b>roll axis is ignored</b>: the applied rotation always has zero
 * roll.
 * <p>
 * The head-look offset given by {@link HeadTracker} is <em>added</em>
 * onto a base yaw/pitch taken from the camera, so rotation applied to the
 * camera elsewhere is preserved. Yaw and pitch application can be
 * inverted via {@link #YAW_SIGN} / {@link #PITCH_SIGN} if the look
 * direction turns out wrong.
 */
public final class HeadLookController implements FrameListener {

    /**
     * +1: look right when the head turns right; -1: look left. If the view
     * turns the opposite way, flip this.
     */
    private static final double YAW_SIGN = +1.0;
    /**
     * +1: look up when the head tilts up; -1: look down. If the view tilts
     * the opposite way, flip this.
     */
    private static final double PITCH_SIGN = -1.0;

    /**
     * 2:1 amplification of yaw, so moderate head movement sweeps a wider
     * view. Pitch stays 1:1.
     */
    private static final double YAW_GAIN = 2.0;
    private static final double PITCH_GAIN = 1.0;

    /**
     * Per-component tolerance for detecting that the camera did not move
     * externally during the last frame.
     */
    private static final double SAME_ROTATION_EPSILON = 1e-9;

    private final HeadTracker tracker;
    private final ViewPanel viewPanel;

    /**
     * The camera's yaw and pitch without the head-look offset, upon which
     * the offset is added. Re-captured when the tracker is recentered or
     * when the camera rotates externally.
     */
    private double baseYaw;
    private double basePitch;

    /**
     * The rotation we put on the camera at the end of the previous frame.
     * Compared against the camera's current rotation (within
     * {@link #SAME_ROTATION_EPSILON}) to detect external changes.
     */
    private Quaternion lastApplied;

    private boolean recenteredOnce;
    private boolean scrollLockWasPressed;

    public HeadLookController(final HeadTracker tracker, final ViewPanel viewPanel) {
        this.tracker = tracker;
        this.viewPanel = viewPanel;
    }

    @Override
    public boolean onFrame(final ViewPanel viewPanel, final int millisecondsSinceLastFrame) {
        // Until the gyro bias is measured the look angles mean nothing, so the camera is left
        // untouched while calibrating.
        if (!tracker.isCalibrated())
            return false;

        // Scroll Lock key -> reset view to current head orientation.
        final boolean scrollLockPressed = viewPanel.getInputManager().isKeyPressed(KeyEvent.VK_SCROLL_LOCK);
        // Edge-triggered: only the released-to-pressed transition recenters, so holding the key
        // recenters once. Clearing lastApplied skips the external-rotation check this frame, since
        // the base was just re-read from the camera.
        if (scrollLockPressed && !scrollLockWasPressed) {
            captureBasePose();
            tracker.recenter();
            recenteredOnce = true;
            lastApplied = null;
            // fall through to apply the new (zero) head-look offset this frame.
        }
        scrollLockWasPressed = scrollLockPressed;

        // First calibrated frame: the camera's present orientation becomes center, so turning
        // tracking on causes no jump.
        if (!recenteredOnce) {
            captureBasePose();
            tracker.recenter();
            recenteredOnce = true;
        }

        final double lookYaw = tracker.getLookYaw();
        final double lookPitch = tracker.getLookPitch();

        // If the camera was rotated externally since the last frame, keep
        // that rotation: rebase, don't override.
        if (lastApplied != null) {
            final Quaternion current = viewPanel.getCamera().getTransform().getRotation();
            // Any quaternion component differing by 1e-9 or more means something else rotated the
            // camera since our last write.
            if (!nearlyEqual(current, lastApplied)) {
                // Example: camera yaw 0.5 rad, lookYaw 0.1 rad, sign +1, gain 2 gives baseYaw 0.5
                // - 0.2 = 0.3, so the yaw applied below is again 0.5.
                final double[] angles = current.toAngles();
                // Solve for the base that gives angles==current given the
                // current head-look offset.
                baseYaw = angles[0] - YAW_SIGN * YAW_GAIN * lookYaw;
                basePitch = angles[1] - PITCH_SIGN * PITCH_GAIN * lookPitch;
            }
        }

        final double yaw = baseYaw + YAW_SIGN * YAW_GAIN * lookYaw;
        final double pitch = basePitch + PITCH_SIGN * PITCH_GAIN * lookPitch;
        // Roll is passed as 0, so any roll on the camera, including roll set elsewhere, is dropped
        // every frame.
        final Quaternion applied = Quaternion.fromAngles(yaw, pitch, 0);
        viewPanel.getCamera().getTransform().getRotation().set(applied);
        // Kept so the next frame can tell whether the camera still holds what was written here.
        lastApplied = applied;
        return true;
    }

    /**
     * Reads the camera's current yaw/pitch and stores them as the
     * baseline upon which subsequent head-look offsets will be added.
     * Called when the tracker is recentered (first frame or the Scroll
     * Lock key), so "the present orientation" becomes "center".
     */
    private void captureBasePose() {
        final double[] angles = viewPanel.getCamera().getTransform().getRotation().toAngles();
        baseYaw = angles[0];
        basePitch = angles[1];
    }

    /**
     * Compared component by component, so any single component off by at least the tolerance
     * counts as a change.
     */
    private static boolean nearlyEqual(final Quaternion a, final Quaternion b) {
        return Math.abs(a.w - b.w) < SAME_ROTATION_EPSILON
                && Math.abs(a.x - b.x) < SAME_ROTATION_EPSILON
                && Math.abs(a.y - b.y) < SAME_ROTATION_EPSILON
                && Math.abs(a.z - b.z) < SAME_ROTATION_EPSILON;
    }
}
