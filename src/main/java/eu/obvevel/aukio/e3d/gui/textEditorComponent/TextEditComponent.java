package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.gui.humaninput.KeyboardFocusStack;
import eu.obvevel.aukio.e3d.gui.humaninput.KeyboardInputHandler;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

import java.awt.event.KeyEvent;

/**
 * A text editor in the 3D scene: shows a {@link Page} on a {@link TextCanvas} and edits it from
 * the keyboard.
 * <p>
 * A click on the canvas puts the cursor on the clicked cell and pushes the editor onto the
 * keyboard focus stack (taking the place of another editor that had the focus); Escape pops it
 * again. While it has the focus:
 * <ul>
 *   <li>typed characters are inserted at the cursor, Tab inserts spaces up to the next tab
 *       stop;</li>
 *   <li>Backspace removes the character before the cursor, and at the start of a line joins the
 *       line to the previous one; Delete removes the character at the cursor, and at the end of a
 *       line joins the next line to it;</li>
 *   <li>Enter splits the line at the cursor;</li>
 *   <li>the arrow keys move the cursor, with SHIFT they select; typing, Enter, Tab, Backspace and
 *       Delete first delete the selection.</li>
 * </ul>
 * Like the page, the cursor is free: it may stand past the end of a line or below the last line,
 * and what is typed there is padded with spaces. The canvas shows the part of the page around the
 * cursor.
 */
public class TextEditComponent extends TextCanvas implements MouseInteractionController, KeyboardInputHandler {

    /**
     * Columns from one tab stop to the next.
     */
    private static final int TAB_WIDTH = 4;

    /**
     * Colours of the editor; a colour replaced there shows from the editor's next key or click.
     */
    public final LookAndFeel lookAndFeel;

    private final int rows;
    private final int columns;

    Page page = new Page();

    private final TextPointer cursor = new TextPointer();

    /**
     * The end of the selection that stays put while SHIFT and the arrows move the cursor, which is
     * its other end; null when nothing is selected.
     */
    private TextPointer selectionAnchor;

    /**
     * Place in the page shown in the top-left cell of the canvas.
     */
    private final TextPointer scroll = new TextPointer();

    /**
     * True while the editor owns the keyboard focus; only then is the cursor shown.
     */
    private boolean focused;

    /**
     * @param location    centre and orientation of the editor, as of a {@link TextCanvas}
     * @param dimensions  rows and columns shown
     * @param lookAndFeel colours of the editor
     */
    public TextEditComponent(final Transform location, final TextPointer dimensions,
                             final LookAndFeel lookAndFeel) {
        super(location, dimensions, lookAndFeel.foreground, lookAndFeel.background);
        this.lookAndFeel = lookAndFeel;
        rows = dimensions.row;
        columns = dimensions.column;
        setMouseInteractionController(this);
        repaintPage();
    }

    /**
     * Replaces the whole page with the given text, lines separated by '\n'; the cursor goes to
     * the top-left and the selection is dropped.
     */
    @Override
    public void setText(final String text) {
        page = new Page();
        final String[] lines = text.split("\n", -1);
        for (int row = 0; row < lines.length; row++) {
            page.insertLine(row, new TextLine(lines[row]));
        }
        cursor.row = 0;
        cursor.column = 0;
        selectionAnchor = null;
        scrollToCursor();
        repaintPage();
    }

    @Override
    public boolean keyPressed(final KeyEvent event, final ViewPanel viewPanel) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                return viewPanel.getKeyboardFocusStack().popFocusOwner();
            case KeyEvent.VK_LEFT:
                moveCursor(0, -1, event.isShiftDown());
                break;
            case KeyEvent.VK_RIGHT:
                moveCursor(0, 1, event.isShiftDown());
                break;
            case KeyEvent.VK_UP:
                moveCursor(-1, 0, event.isShiftDown());
                break;
            case KeyEvent.VK_DOWN:
                moveCursor(1, 0, event.isShiftDown());
                break;
            case KeyEvent.VK_ENTER:
                deleteSelection();
                page.insertLine(cursor.row + 1, page.getLine(cursor.row).cutFrom(cursor.column));
                cursor.row++;
                cursor.column = 0;
                break;
            case KeyEvent.VK_TAB:
                deleteSelection();
                do {
                    page.insertCharacter(cursor.row, cursor.column++, ' ');
                } while (cursor.column % TAB_WIDTH != 0);
                break;
            case KeyEvent.VK_BACK_SPACE:
                if (!deleteSelection())
                    backspace();
                break;
            case KeyEvent.VK_DELETE:
                if (!deleteSelection())
                    delete();
                break;
            default:
                final char c = event.getKeyChar();
                // Keys without a character (SHIFT, F1, ...) and control characters are not typed.
                if (c == KeyEvent.CHAR_UNDEFINED || java.lang.Character.isISOControl(c))
                    return false;
                deleteSelection();
                page.insertCharacter(cursor.row, cursor.column++, c);
        }
        scrollToCursor();
        repaintPage();
        return true;
    }

    /**
     * Moves the cursor, not before the first row or column. With SHIFT the selection runs from
     * where the cursor was when SHIFT selecting began; without it the selection is dropped.
     */
    private void moveCursor(final int rowDelta, final int columnDelta, final boolean select) {
        if (!select)
            selectionAnchor = null;
        else if (selectionAnchor == null)
            selectionAnchor = new TextPointer(cursor);

        cursor.row = Math.max(0, cursor.row + rowDelta);
        cursor.column = Math.max(0, cursor.column + columnDelta);
    }

    /**
     * At the start of a line the line is joined to the end of the previous one; at the top-left
     * of the page nothing happens.
     */
    private void backspace() {
        if (cursor.column > 0) {
            cursor.column--;
            page.removeCharacter(cursor.row, cursor.column);
        } else if (cursor.row > 0) {
            // Past the last line there is nothing to join; the cursor only goes up.
            final TextLine line = cursor.row < page.rows.size() ? page.rows.get(cursor.row) : new TextLine();
            page.removeLine(cursor.row);
            cursor.row--;
            cursor.column = page.getLineLength(cursor.row);
            page.getLine(cursor.row).append(line);
        }
    }

    /**
     * At or past the end of a line the next line is joined to it.
     */
    private void delete() {
        if (cursor.column < page.getLineLength(cursor.row)) {
            page.removeCharacter(cursor.row, cursor.column);
        } else if (cursor.row + 1 < page.rows.size()) {
            page.getLine(cursor.row).append(page.rows.get(cursor.row + 1));
            page.removeLine(cursor.row + 1);
        }
    }

    /**
     * Deletes the selected text, if any, and drops the selection; the cursor goes to where the
     * selection began. The text after the selection keeps its place relative to that start, even
     * when the start lies past the end of its line.
     *
     * @return true when something was selected
     */
    private boolean deleteSelection() {
        final TextPointer anchor = selectionAnchor;
        selectionAnchor = null;
        if (anchor == null || anchor.compareTo(cursor) == 0)
            return false;

        final TextPointer start = anchor.compareTo(cursor) < 0 ? anchor : new TextPointer(cursor);
        final TextPointer end = anchor.compareTo(cursor) < 0 ? new TextPointer(cursor) : anchor;

        final TextLine rest = page.getLine(end.row).cutFrom(end.column);
        for (int row = end.row; row > start.row; row--) {
            page.removeLine(row);
        }
        final TextLine line = page.getLine(start.row);
        line.cutFrom(start.column);
        for (int i = 0; i < rest.getLength(); i++) {
            line.insertCharacter(start.column + i, rest.getCharForLocation(i));
        }

        cursor.row = start.row;
        cursor.column = start.column;
        return true;
    }

    /**
     * Scrolls the view just enough to show the cursor.
     */
    private void scrollToCursor() {
        scroll.row = Math.max(Math.min(scroll.row, cursor.row), cursor.row - rows + 1);
        scroll.column = Math.max(Math.min(scroll.column, cursor.column), cursor.column - columns + 1);
    }

    /**
     * Writes the shown part of the page into the canvas, with the cursor, selection and tab-stop
     * colours.
     */
    private void repaintPage() {
        final TextPointer selectionStart, selectionEnd;
        if (selectionAnchor == null) {
            selectionStart = selectionEnd = cursor;
        } else if (selectionAnchor.compareTo(cursor) < 0) {
            selectionStart = selectionAnchor;
            selectionEnd = cursor;
        } else {
            selectionStart = cursor;
            selectionEnd = selectionAnchor;
        }

        final TextPointer place = new TextPointer();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                place.row = scroll.row + row;
                place.column = scroll.column + column;
                putChar(row, column, page.getChar(place.row, place.column));

                final Color foreground, background;
                if (focused && place.compareTo(cursor) == 0) {
                    foreground = lookAndFeel.cursorForeground;
                    background = lookAndFeel.cursorBackground;
                } else if (place.compareTo(selectionStart) >= 0 && place.compareTo(selectionEnd) < 0) {
                    foreground = lookAndFeel.selectionForeground;
                    background = lookAndFeel.selectionBackground;
                } else {
                    foreground = lookAndFeel.foreground;
                    background = place.column % TAB_WIDTH == 0
                            ? lookAndFeel.tabStopBackground : lookAndFeel.background;
                }
                setForegroundColor(row, column, foreground);
                setBackgroundColor(row, column, background);
            }
        }
    }

    /**
     * Puts the cursor on the clicked cell, when the texture coordinates are known, and takes the
     * keyboard focus. Another editor that had the focus gives it back first, so that clicking
     * from editor to editor does not pile them up on the focus stack.
     */
    @Override
    public boolean mouseClicked(final int button, final double textureU, final double textureV,
                                final KeyboardFocusStack focusStack) {
        if (!Double.isNaN(textureU) && !Double.isNaN(textureV)) {
            final int column = (int) (textureU / CELL_WIDTH_TEXELS);
            final int row = (int) (textureV / CELL_HEIGHT_TEXELS);
            cursor.row = scroll.row + Math.max(0, Math.min(rows - 1, row));
            cursor.column = scroll.column + Math.max(0, Math.min(columns - 1, column));
            selectionAnchor = null;
        }

        final KeyboardInputHandler owner = focusStack.getFocusOwner();
        if (owner != this && owner instanceof TextEditComponent)
            focusStack.popFocusOwner();
        focusStack.pushFocusOwner(this);

        repaintPage();
        return true;
    }

    @Override
    public boolean mouseClicked(final int button) {
        return false;
    }

    @Override
    public boolean mouseEntered() {
        return false;
    }

    @Override
    public boolean mouseExited() {
        return false;
    }

    @Override
    public boolean focusReceived(final ViewPanel viewPanel) {
        focused = true;
        repaintPage();
        return true;
    }

    @Override
    public boolean focusLost(final ViewPanel viewPanel) {
        focused = false;
        repaintPage();
        return true;
    }
}
