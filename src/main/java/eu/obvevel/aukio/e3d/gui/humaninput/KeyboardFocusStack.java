package eu.obvevel.aukio.e3d.gui.humaninput;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The owners of keyboard focus of one {@link ViewPanel}, as a stack. Key events go to the owner on
 * top. A component that wants the keyboard pushes itself and pops itself when done, which gives
 * the focus back to the owner below. A {@link WorldNavigationUserInputTracker} sits at the bottom
 * and cannot be popped.
 */
public class KeyboardFocusStack {

    private final ViewPanel viewPanel;

    /**
     * The owners below the current one; the nearest is first.
     */
    private final Deque<KeyboardInputHandler> inputHandlers = new ArrayDeque<>();

    private KeyboardInputHandler focusOwner;

    /**
     * Puts a world navigation tracker at the bottom and registers it as a frame listener of the
     * panel, so it moves the camera while it or a subclass owns the focus.
     */
    public KeyboardFocusStack(final ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        final WorldNavigationUserInputTracker navigation = new WorldNavigationUserInputTracker();
        viewPanel.addFrameListener(navigation);
        focusOwner = navigation;
    }

    public synchronized KeyboardInputHandler getFocusOwner() {
        return focusOwner;
    }

    /**
     * Gives the focus to the given owner; the current one keeps its place below it. Pushing the
     * current owner again changes nothing.
     *
     * @return true when the view needs repainting
     */
    public synchronized boolean pushFocusOwner(final KeyboardInputHandler newFocusOwner) {
        if (newFocusOwner == focusOwner)
            return false;

        boolean repaint = focusOwner.focusLost(viewPanel);
        inputHandlers.push(focusOwner);
        focusOwner = newFocusOwner;
        repaint |= focusOwner.focusReceived(viewPanel);
        return repaint;
    }

    /**
     * Gives the focus back to the owner below the current one. The bottom owner stays.
     *
     * @return true when the view needs repainting
     */
    public synchronized boolean popFocusOwner() {
        if (inputHandlers.isEmpty())
            return false;

        boolean repaint = focusOwner.focusLost(viewPanel);
        focusOwner = inputHandlers.pop();
        repaint |= focusOwner.focusReceived(viewPanel);
        return repaint;
    }

    /**
     * @return true when the view needs repainting
     */
    public boolean keyPressed(final KeyEvent event) {
        return getFocusOwner().keyPressed(event, viewPanel);
    }

    /**
     * @return true when the view needs repainting
     */
    public boolean keyReleased(final KeyEvent event) {
        return getFocusOwner().keyReleased(event, viewPanel);
    }
}
