/*
 * Holds text as a growable list of lines. Reads past the end return a blank or zero without
 * growing the list, while getLine and insertCharacter pad it with empty lines. getLinesCount and
 * getText first trim trailing empty lines, so both end at the last non-empty line.
 */
package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of text, stored as a list of lines.
 */
public class Page {
    public List<TextLine> rows = new ArrayList<>();

    /**
     * Appends empty lines until index row exists; with 2 rows and row 4, three lines are added.
     */
    public void ensureMaxTextLine(int row) {
        while (rows.size() <= row)
            rows.add(new TextLine());
    }

    public char getChar(int row, int column) {

        if (rows.size() <= row)
            return ' ';

        return rows.get(row).getCharForLocation(column);

    }

    public TextLine getLine(int row) {
        ensureMaxTextLine(row);
        return rows.get(row);
    }

    public int getLineLength(int row) {

        if (rows.size() <= row)
            return 0;

        return rows.get(row).getLength();
    }

    /**
     * Counts after trimming, so empty padding added by getLine is not counted.
     */
    public int getLinesCount() {
        pack();
        return rows.size();
    }

    public String getText() {
        pack();

        StringBuilder result = new StringBuilder();

        for (TextLine textLine : rows) {

            if (result.length() > 0)
                result.append("\n");

            result.append(textLine.toString());

        }


        return result.toString();
    }

    public void insertCharacter(int row, int col, char value) {
        getLine(row).insertCharacter(col, value);
    }

    public void insertLine(int row, TextLine textLine) {
        rows.add(row, textLine);
    }

    /**
     * Pack the page to its minimal possible size - remove trailing empty lines.
     */
    private void pack() {

        int newLength = 0;

        // Scans from the end for the last non-empty line; if every line is empty, newLength stays
        // 0 and all rows are dropped.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!rows.get(i).isEmpty()) {
                newLength = i + 1;
                break;
            }
        }

        if (newLength == rows.size())
            return;


        rows = rows.subList(0, newLength);

    }

    public void removeCharacter(int row, int col) {
        // Rows past the end are ignored here instead of being created through getLine.
        if (rows.size() <= row)
            return;

        getLine(row).removeCharacter(col);
    }

    public void removeLine(int row) {
        if (rows.size() <= row)
            return;

        rows.remove(row);
    }

}
