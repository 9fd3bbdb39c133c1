package eu.obvevel.aukio.e3d.gui.humaninput;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Matrix3x3;

import javax.swing.SwingUtilities;
import java.awt.event.KeyEvent;

/**
 * Moves the camera through the world from the keyboard while it, or a subclass, owns the keyboard
 * focus. Every frame the held keys speed the camera's movement vector up; the camera slows down by
 * itself once they are released.
 * <ul>
 *   <li>Up / Down arrow: forward / backward along the look direction</li>
 *   <li>Left / Right arrow: sideways</li>
 *   <li>Page Up / Page Down: up / down</li>
 *   <li>F12: opens or closes the developer tools</li>
 * </ul>
 * Subclasses handle keys of their own in {@link #keyPressed} and pass the rest on to it.
 */
public class WorldNavigationUserInputTracker implements KeyboardInputHandler, FrameListener {

    /**
     * Speed gained per millisecond a key is held, in world units per millisecond.
     */
    private static final double ACCELERATION = 0.01;

    /**
     * Top speed the keys give, in world units per millisecond. Without it a slow frame (a long
     * millisecond count) would give a jump in speed.
     */
    private static final double MAX_SPEED = 0.6;

    @Override
    public boolean onFrame(final ViewPanel viewPanel, final int millisecondsSinceLastFrameUpdate) {
        // A focus owner that is not a navigator (a text editor, say) takes the arrow keys for
        // itself.
        if (!(viewPanel.getKeyboardFocusStack().getFocusOwner() instanceof WorldNavigationUserInputTracker))
            return false;

        final InputManager input = viewPanel.getInputManager();
        final int forward = held(input, KeyEvent.VK_UP) - held(input, KeyEvent.VK_DOWN);
        final int right = held(input, KeyEvent.VK_RIGHT) - held(input, KeyEvent.VK_LEFT);
        // World Y points down, so Page Up moves towards -Y.
        final int down = held(input, KeyEvent.VK_PAGE_DOWN) - held(input, KeyEvent.VK_PAGE_UP);
        if (forward == 0 && right == 0 && down == 0)
            return false;

        final Camera camera = viewPanel.getCamera();
        // Row 2 of the world-to-camera rotation is the look direction in world space, row 0 the
        // right vector.
        final Matrix3x3 m = camera.getTransform().getRotation().toMatrix();
        final Point3D movement = camera.getMovementVector();
        final double step = ACCELERATION * millisecondsSinceLastFrameUpdate;
        movement.x += (m.m20 * forward + m.m00 * right) * step;
        movement.y += (m.m21 * forward + m.m01 * right + down) * step;
        movement.z += (m.m22 * forward + m.m02 * right) * step;
        final double speed = movement.getVectorLength();
        if (speed > MAX_SPEED) {
            movement.x *= MAX_SPEED / speed;
            movement.y *= MAX_SPEED / speed;
            movement.z *= MAX_SPEED / speed;
        }
        return true;
    }

    private static int held(final InputManager input, final int keyCode) {
        return input.isKeyPressed(keyCode) ? 1 : 0;
    }

    /**
     * Handles F12, which opens or closes the developer tools. Movement keys are read every frame
     * from {@link InputManager#isKeyPressed}, not here.
     */
    @Override
    public boolean keyPressed(final KeyEvent event, final ViewPanel viewPanel) {
        if (event.getKeyCode() == KeyEvent.VK_F12) {
            // Key events arrive on the render thread; the dialog is built on the event thread.
            SwingUtilities.invokeLater(viewPanel::showDeveloperToolsPanel);
        }
        return false;
    }
}
