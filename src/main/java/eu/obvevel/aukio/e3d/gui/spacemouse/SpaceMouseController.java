package eu.obvevel.aukio.e3d.gui.spacemouse;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Matrix3x3;
import eu.obvevel.aukio.e3d.math.Quaternion;

/**
 * Translates SpaceNavigator deflection into camera motion.
 *
 * <p>Cap translation moves the camera location along its look direction, right vector
 * and the vertical axis; rotating the cap rotates the camera (yaw and pitch).
 * Pressing the left button brakes by zeroing the camera's movementVector.
 */
public final class SpaceMouseController implements FrameListener {

    /** Axis signs applied to the shaped device readings. */
    private static final double STRAFE_SIGN = 1.0;
    private static final double FORWARD_SIGN = -1.0;
    private static final double VERTICAL_SIGN = 1.0;
    private static final double YAW_SIGN = -1.0;
    private static final double PITCH_SIGN = 1.0;

    private static final int DEADBAND = 1;
    private static final double TRANSLATION_SPEED_FACTOR = 5.0;
    private static final double ROTATION_YAW_DEGREES = 3.0;
    private static final double ROTATION_PITCH_DEGREES = 1.5;

    private final SpaceNavigatorHid device;
    private final ViewPanel viewPanel;

    /** Applied on top of the built-in scaling. */
    private double sensitivity = 5.0;

    private boolean leftButtonWasPressed;

    public SpaceMouseController(SpaceNavigatorHid device, ViewPanel viewPanel) {
        this.device = device;
        this.viewPanel = viewPanel;
    }

    public double getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public boolean onFrame(final ViewPanel viewPanel, final int millisecondsSinceLastFrame) {
        if (!device.isRunning())
            return false;

        final Camera camera = viewPanel.getCamera();
        boolean needsRepaint = false;
        // Scales rotation to a 60 fps frame (16.6667 ms each). A 33 ms frame gives dt of about
        // 2.0, so the rotation per second stays the same at any frame rate.
        final double dt = millisecondsSinceLastFrame / 16.6667;

        // --- translation: along the camera's look direction ---
        final double strafe = shaped(device.getTx()) * STRAFE_SIGN;
        final double forward = shaped(device.getTy()) * FORWARD_SIGN;
        final double vertical = shaped(device.getTz()) * VERTICAL_SIGN;

        if (strafe != 0 || forward != 0 || vertical != 0) {
            // Row 2 of the rotation matrix gives the forward component and row 0 gives the strafe
            // component.
            final Matrix3x3 m = camera.getTransform().getRotation().toMatrix();
            final Point3D location = camera.getTransform().getTranslation();
            // Uses raw milliseconds rather than dt. A 16 ms frame at sensitivity 5 gives a step of
            // 240 units at full deflection.
            final double step = 3.0 * millisecondsSinceLastFrame * sensitivity;

            // forward/strafe along look direction + right vector (full pitch), plus
            // dedicated vertical motion.
            location.x += (m.m20 * forward + m.m00 * strafe) * step;
            location.y += (m.m21 * forward + m.m01 * strafe) * step;
            location.z += (m.m22 * forward + m.m02 * strafe) * step;
            // Vertical motion is added on the world y axis, so pitching the camera never tilts it.
            location.y += vertical * step;
            needsRepaint = true;
        }

        // --- rotation: rz -> yaw, rx -> pitch (rotate the cap => rotate yourself) ---
        final double yawDelta = shaped(device.getRz()) * YAW_SIGN;
        final double pitchDelta = shaped(device.getRx()) * PITCH_SIGN;

        if (yawDelta != 0 || pitchDelta != 0) {
            double[] angles = camera.getTransform().getRotation().toAngles();
            // At full rz deflection and sensitivity 5, yaw changes by 3° × 5 = 15° per 60 fps
            // frame.
            double yaw = angles[0] + yawDelta * Math.toRadians(ROTATION_YAW_DEGREES) * sensitivity * dt;
            double pitch = angles[1] + pitchDelta * Math.toRadians(ROTATION_PITCH_DEGREES) * sensitivity * dt;
            // Keeps pitch 0.001 rad short of ±π/2, so the camera never points exactly straight up
            // or down.
            pitch = Math.max(-1.5697963267948967, Math.min(1.5697963267948967, pitch));
            // Roll is always rebuilt as 0 here, so any existing roll is dropped on each rotating
            // frame.
            camera.getTransform().getRotation().set(Quaternion.fromAngles(yaw, pitch, 0));
            needsRepaint = true;
        }

        // --- left button: brake (rising edge zeroes movement) ---
        final boolean leftPressed = (device.getButtons() & 1) != 0;
        // Fires only once per press. Holding the button does nothing further until it is released.
        if (leftPressed && !leftButtonWasPressed) {
            camera.getMovementVector().x = 0;
            camera.getMovementVector().y = 0;
            camera.getMovementVector().z = 0;
            needsRepaint = true;
        }
        // Must run after the check above so that the next frame can detect the next rising edge.
        leftButtonWasPressed = leftPressed;

        return needsRepaint;
    }

    /** Deadband + signed square response: fine near center, strong at the rim. */
    private static double shaped(int raw) {
        // With DEADBAND 1, only a raw 0 maps to 0. Raw 175 gives 174/349 ≈ 0.499, squared ≈ 0.249.
        // Readings beyond FULL_DEFLECTION give more than 1.
        final int magnitude = Math.abs(raw);
        if (magnitude < DEADBAND)
            return 0;
        final double v = (magnitude - DEADBAND) / (SpaceNavigatorHid.FULL_DEFLECTION - DEADBAND);
        return Math.copySign(v * v, raw);
    }
}
