package eu.obvevel.aukio.e3d.gui.humaninput;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Quaternion;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to the keyboard and mouse of a {@link ViewPanel}. AWT events arrive on the event
 * thread and are only recorded there; once per frame, on the render thread, {@link #onFrame}
 * hands them on, so the scene is changed only between frames:
 * <ul>
 *   <li>key presses and releases go to the {@link KeyboardFocusStack};</li>
 *   <li>the mouse position, and a click, go to the rendering context as a {@link MouseEvent},
 *       so the shape under the cursor is picked;</li>
 *   <li>dragging the mouse turns the camera.</li>
 * </ul>
 * The keys held down are kept for {@link #isKeyPressed}.
 */
public class InputManager implements KeyListener, MouseListener, MouseMotionListener, FocusListener,
        FrameListener {

    /**
     * Camera turn per pixel of mouse drag, in radians.
     */
    private static final double TURN_PER_PIXEL = 0.005;

    /**
     * Keeps the pitch 0.001 rad short of straight up or down.
     */
    private static final double MAX_PITCH = Math.PI / 2 - 0.001;

    private final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    private final Queue<KeyEvent> keyEvents = new ConcurrentLinkedQueue<>();

    /**
     * Last known mouse position on the panel; null until the mouse has been over it.
     */
    private volatile Point2D mousePosition;

    private volatile boolean mouseMoved;

    /**
     * Button of a click not yet handed to the rendering context, 0 when there is none.
     */
    private final AtomicInteger clickedButton = new AtomicInteger();

    private int lastDragX, lastDragY;

    /**
     * Drag distance in pixels not yet applied to the camera.
     */
    private int pendingTurnX, pendingTurnY;

    /**
     * Called while the panel is being constructed: only the listeners are added here.
     */
    public InputManager(final ViewPanel viewPanel) {
        viewPanel.addKeyListener(this);
        viewPanel.addMouseListener(this);
        viewPanel.addMouseMotionListener(this);
        viewPanel.addFocusListener(this);
    }

    /**
     * @param keyCode an AWT key code ({@link KeyEvent}{@code .VK_...})
     * @return true while the key is held down
     */
    public boolean isKeyPressed(final int keyCode) {
        return pressedKeys.contains(keyCode);
    }

    @Override
    public boolean onFrame(final ViewPanel viewPanel, final int millisecondsSinceLastFrameUpdate) {
        boolean repaint = false;

        KeyEvent event;
        while ((event = keyEvents.poll()) != null) {
            if (event.getID() == KeyEvent.KEY_PRESSED)
                repaint |= viewPanel.getKeyboardFocusStack().keyPressed(event);
            else
                repaint |= viewPanel.getKeyboardFocusStack().keyReleased(event);
        }

        repaint |= turnCamera(viewPanel);
        repaint |= handMouseToRenderingContext(viewPanel);
        return repaint;
    }

    /**
     * Dragging right or down turns the view right or down.
     */
    private boolean turnCamera(final ViewPanel viewPanel) {
        final int dx, dy;
        synchronized (this) {
            dx = pendingTurnX;
            dy = pendingTurnY;
            pendingTurnX = 0;
            pendingTurnY = 0;
        }
        if (dx == 0 && dy == 0)
            return false;

        final Transform transform = viewPanel.getCamera().getTransform();
        final double[] angles = transform.getRotation().toAngles();
        // A growing yaw turns the look direction towards -X of the camera (left); a growing
        // pitch turns it towards -Y (up, as world Y points down).
        final double yaw = angles[0] - dx * TURN_PER_PIXEL;
        final double pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, angles[1] - dy * TURN_PER_PIXEL));
        transform.getRotation().set(Quaternion.fromAngles(yaw, pitch, 0));
        transform.invalidateCache();
        return true;
    }

    /**
     * Sets this frame's mouse event on the rendering context: a pending click, or else the
     * cursor position, so hover follows the scene as it moves. Only a click or a move asks for a
     * new frame.
     */
    private boolean handMouseToRenderingContext(final ViewPanel viewPanel) {
        final RenderingContext context = viewPanel.getRenderingContext();
        final Point2D position = mousePosition;
        if (context == null || position == null)
            return false;

        final int button = clickedButton.getAndSet(0);
        if (button != 0) {
            context.setMouseEvent(new MouseEvent(position, button));
            return true;
        }
        context.setMouseEvent(new MouseEvent(position, 0));
        final boolean moved = mouseMoved;
        mouseMoved = false;
        return moved;
    }

    @Override
    public void keyTyped(final KeyEvent e) {
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        pressedKeys.add(e.getKeyCode());
        keyEvents.add(e);
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        pressedKeys.remove(e.getKeyCode());
        keyEvents.add(e);
    }

    /**
     * A key released while another window has the focus sends no release here, so nothing counts
     * as held after the focus is lost.
     */
    @Override
    public void focusLost(final FocusEvent e) {
        pressedKeys.clear();
    }

    @Override
    public void focusGained(final FocusEvent e) {
    }

    @Override
    public void mouseClicked(final java.awt.event.MouseEvent e) {
        mousePosition = new Point2D(e.getX(), e.getY());
        clickedButton.set(e.getButton());
    }

    @Override
    public void mousePressed(final java.awt.event.MouseEvent e) {
        synchronized (this) {
            lastDragX = e.getX();
            lastDragY = e.getY();
        }
    }

    @Override
    public void mouseReleased(final java.awt.event.MouseEvent e) {
    }

    @Override
    public void mouseEntered(final java.awt.event.MouseEvent e) {
    }

    /**
     * The position where the cursor left lies off the view, so no shape is under it any more and
     * the one it was over gets its exit.
     */
    @Override
    public void mouseExited(final java.awt.event.MouseEvent e) {
        mouseMoved(e);
    }

    @Override
    public void mouseDragged(final java.awt.event.MouseEvent e) {
        synchronized (this) {
            pendingTurnX += e.getX() - lastDragX;
            pendingTurnY += e.getY() - lastDragY;
            lastDragX = e.getX();
            lastDragY = e.getY();
        }
        mouseMoved(e);
    }

    @Override
    public void mouseMoved(final java.awt.event.MouseEvent e) {
        mousePosition = new Point2D(e.getX(), e.getY());
        mouseMoved = true;
    }
}
