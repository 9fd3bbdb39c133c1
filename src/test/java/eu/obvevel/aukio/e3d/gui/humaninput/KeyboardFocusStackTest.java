/*
 * Checks that key presses reach only the owner on top of the panel's keyboard focus stack, that
 * popping hands them to the one below, and that the owner a fresh panel starts with cannot be
 * popped. Each owner records what it receives in one shared list, in arrival order.
 */
package eu.obvevel.aukio.e3d.gui.humaninput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.obvevel.aukio.e3d.gui.ViewPanel;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Key events go to the focus owner on top of the stack.
 */
class KeyboardFocusStackTest {

    private final ViewPanel viewPanel = new ViewPanel();

    private final List<String> received = new ArrayList<>();

    @AfterEach
    void stopPanel() {
        viewPanel.stop();
    }

    private KeyboardInputHandler owner(final String name) {
        // The record pairs the owner's name with the typed character, so the list shows both who
        // got each event and in what order; the handler returns the result of add, which is true.
        return (event, panel) -> received.add(name + ":" + event.getKeyChar());
    }

    @Test
    void keyGoesToTopOwnerAndAfterPopToTheOneBelow() {
        final KeyboardFocusStack stack = viewPanel.getKeyboardFocusStack();
        // Read before any push, so this is the owner a fresh panel starts with.
        final KeyboardInputHandler navigation = stack.getFocusOwner();
        stack.pushFocusOwner(owner("lower"));
        stack.pushFocusOwner(owner("upper"));
        final KeyEvent a = new KeyEvent(viewPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');

        stack.keyPressed(a);
        stack.popFocusOwner();
        stack.keyPressed(a);
        assertEquals(List.of("upper:a", "lower:a"), received);

        // The navigation at the bottom stays.
        stack.popFocusOwner();
        // With only the bottom owner left, pop refuses and returns false.
        assertFalse(stack.popFocusOwner());
        assertSame(navigation, stack.getFocusOwner());
    }
}
