package eu.obvevel.aukio.e3d.gui.humaninput;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

import java.awt.event.KeyEvent;

/**
 * An owner of keyboard focus on the {@link KeyboardFocusStack}: it receives the key events while
 * it is on top of the stack. Each method returns true when the view needs repainting.
 */
public interface KeyboardInputHandler {

    boolean keyPressed(KeyEvent event, ViewPanel viewPanel);

    default boolean keyReleased(final KeyEvent event, final ViewPanel viewPanel) {
        return false;
    }

    /**
     * Called when this handler becomes the top of the focus stack.
     */
    default boolean focusReceived(final ViewPanel viewPanel) {
        return false;
    }

    /**
     * Called when this handler stops being the top of the focus stack.
     */
    default boolean focusLost(final ViewPanel viewPanel) {
        return false;
    }
}
