package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Editing a Page, which goes through its TextLines.
 */
class PageTest {

    @Test
    void insertPadsWithSpacesAndGetTextDropsTrailingEmptyLines() {
        final Page page = new Page();
        page.insertCharacter(0, 0, 'a');
        page.insertCharacter(0, 1, 'c');
        page.insertCharacter(0, 1, 'b');
        page.insertCharacter(1, 3, 'x');
        // Line 4 holds only a space, lines 2 and 3 are empty: all are trimmed.
        page.insertCharacter(4, 0, ' ');
        assertEquals("abc\n   x", page.getText());
        assertEquals(2, page.getLinesCount());

        // Editing goes on after the trim.
        page.insertCharacter(2, 0, 'y');
        assertEquals("abc\n   x\ny", page.getText());
    }

    @Test
    void removeCharacterShiftsTheRestAndIgnoresMissingPlaces() {
        final Page page = new Page();
        page.insertLine(0, new TextLine("abc"));
        page.removeCharacter(0, 1);
        page.removeCharacter(0, 5);
        page.removeCharacter(3, 0);
        assertEquals(1, page.rows.size());
        assertEquals("ac", page.getText());
    }
}
