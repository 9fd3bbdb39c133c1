/*
 * Drives a text editor with synthetic key presses and checks the page text after typing, cursor
 * moves, line splits and joins, and replacing a selection. One test also clicks a cell of a small
 * editor, renders it headless and looks for red pixels as the cursor. JUnit builds a new test
 * instance per method, so every test starts from an empty editor.
 */
package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.headless.PixelAssertions;
import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.math.Transform;
import org.junit.jupiter.api.Test;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;

/**
 * The editing rules of the text editor, driven by key events as the focus stack hands them on.
 */
class TextEditComponentTest {

    private final TextEditComponent editor =
            new TextEditComponent(new Transform(), new TextPointer(4, 20), new LookAndFeel());

    private void press(final int keyCode, final int times) {
        // For cursor and editing keys: no character and no modifiers.
        press(keyCode, KeyEvent.CHAR_UNDEFINED, 0, times);
    }

    private void press(final int keyCode, final char keyChar, final int modifiers, final int times) {
        for (int i = 0; i < times; i++) {
            // Each press is its own KEY_PRESSED event from a throwaway AWT canvas, with null
            // passed for the panel.
            editor.keyPressed(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, modifiers, keyCode,
                    keyChar), null);
        }
    }

    private void type(final String text) {
        for (final char c : text.toCharArray()) {
            // Each character goes in with its extended key code and the character itself, as a
            // real keystroke would carry both.
            press(KeyEvent.getExtendedKeyCodeForChar(c), c, 0, 1);
        }
    }

    @Test
    void typingInsertsAtTheCursorAndEnterSplitsTheLine() {
        type("abcd");
        // After "abcd" the cursor is at column 4; two lefts put it at 2, Enter splits into "ab"
        // and "cd" with the cursor at the start of the new line, where "x" goes.
        press(KeyEvent.VK_LEFT, 2);
        press(KeyEvent.VK_ENTER, 1);
        type("x");
        assertEquals("ab\nxcd", editor.page.getText());
    }

    @Test
    void backspaceAtALineStartJoinsTheLineToThePreviousOne() {
        // On an empty editor it changes nothing.
        press(KeyEvent.VK_BACK_SPACE, 1);
        assertEquals("", editor.page.getText());

        editor.setText("ab\ncd");
        // Down moves to the start of "cd"; backspace there joins it onto "ab" with the cursor
        // after "b", so "x" lands between.
        press(KeyEvent.VK_DOWN, 1);
        press(KeyEvent.VK_BACK_SPACE, 1);
        type("x");
        assertEquals("abxcd", editor.page.getText());
    }

    @Test
    void typingOrDeleteReplacesTheSelection() {
        editor.setText("one two three");
        // Four rights put the cursor after "one ", four shifted rights select "two ", which the
        // typed "X" replaces.
        press(KeyEvent.VK_RIGHT, 4);
        press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK, 4);
        type("X");
        assertEquals("one Xthree", editor.page.getText());

        // A selection over a line break joins what is left of the two lines.
        editor.setText("ab\ncd");
        // From column 1, a shifted down selects from after "a" to after "c", so delete leaves "a"
        // and "d" on one line.
        press(KeyEvent.VK_RIGHT, 1);
        press(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK, 1);
        press(KeyEvent.VK_DELETE, 1);
        assertEquals("ad", editor.page.getText());
    }

    @Test
    void clickedCellShowsTheCursorAndAnEmptiedSelectionIsNone() {
        final ViewPanel viewPanel = new ViewPanel();
        try {
            final TextEditComponent small =
                    new TextEditComponent(new Transform(new Point3D(0, 0, 40)), new TextPointer(1, 2), new LookAndFeel());
            // The click hands over the panel's focus stack; the cursor it places must then show in
            // the render.
            small.mouseClicked(1, TextCanvas.CELL_WIDTH_TEXELS * 1.5, 1, viewPanel.getKeyboardFocusStack());
            final ShapeCollection scene = new ShapeCollection();
            scene.addShape(small);
            // Renders from the all-zero pose at 80 by 60, with the editor placed 40 units along Z.
            final BufferedImage image = Snapshot.render(scene, new LightingManager(), "0, 0, 0, 0, 0, 0", 80, 60);
            assertTrue(PixelAssertions.countColor(image, 0xFF0000) > 0, "no cursor colours");
        } finally {
            // The panel is stopped even when the render or the assertion fails.
            viewPanel.stop();
        }

        type("abcd");
        press(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK, 1);
        // The shifted right and left leave both selection ends at the same place, which counts as
        // no selection, so backspace deletes only the "d" before the cursor.
        press(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK, 1);
        press(KeyEvent.VK_BACK_SPACE, 1);
        assertEquals("abc", editor.page.getText());
    }
}
