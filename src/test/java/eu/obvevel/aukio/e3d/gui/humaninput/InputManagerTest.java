/*
 * Checks that a held up-arrow, fed to the panel's input manager, makes the navigation tracker
 * speed the camera along +Z up to a top speed, and that the tracker stops acting once another
 * handler sits on top of the keyboard focus stack. The panel is never shown.
 */
package eu.obvevel.aukio.e3d.gui.humaninput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Arrow-key navigation of a view panel that is never shown.
 */
class InputManagerTest {

    private final ViewPanel viewPanel = new ViewPanel();

    @AfterEach
    void stopPanel() {
        // Each test gets a new panel from the field initializer, so each one is stopped here.
        viewPanel.stop();
    }

    private KeyEvent key(final int id, final int keyCode) {
        // Only the event id and key code vary: no modifiers, time 0, no character, and the panel
        // as source.
        return new KeyEvent(viewPanel, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    void heldUpArrowSpeedsTheCameraForwardOnlyWhileNavigationHasTheFocus() {
        final WorldNavigationUserInputTracker navigation = new WorldNavigationUserInputTracker();
        viewPanel.getInputManager().keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP));

        // The camera looks along +Z.
        assertTrue(navigation.onFrame(viewPanel, 10));
        assertEquals(0.1, viewPanel.getCamera().getMovementVector().z, 1e-9);
        // A slow frame does not go past the top speed.
        navigation.onFrame(viewPanel, 1000);
        assertEquals(0.6, viewPanel.getCamera().getMovementVector().z, 1e-9);

        // A handler that consumes nothing takes the top of the focus stack, so navigation loses
        // the keys: onFrame then reports false and the speed from before stays.
        viewPanel.getKeyboardFocusStack().pushFocusOwner((event, panel) -> false);
        assertFalse(navigation.onFrame(viewPanel, 10));
        assertEquals(0.6, viewPanel.getCamera().getMovementVector().z, 1e-9);
    }
}
