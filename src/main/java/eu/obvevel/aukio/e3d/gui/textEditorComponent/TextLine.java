package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of text in a {@link Page}. Columns past the end of the line read as spaces.
 */
public class TextLine {

    private final List<Character> chars = new ArrayList<>();

    public TextLine() {
    }

    public TextLine(final String text) {
        for (final char c : text.toCharArray()) {
            chars.add(new Character(c));
        }
    }

    public char getCharForLocation(final int column) {
        return column < chars.size() ? chars.get(column).value : ' ';
    }

    /**
     * Length up to and including the last character that is not a space.
     */
    public int getLength() {
        for (int i = chars.size() - 1; i >= 0; i--) {
            if (chars.get(i).hasValue()) return i + 1;
        }
        return 0;
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    /**
     * Inserts at the column, padding with spaces when the column lies past the end.
     */
    public void insertCharacter(final int column, final char value) {
        while (chars.size() < column) {
            chars.add(new Character(' '));
        }
        chars.add(column, new Character(value));
    }

    /**
     * Removes the character at the column; a column past the end changes nothing.
     */
    public void removeCharacter(final int column) {
        if (column < chars.size()) chars.remove(column);
    }

    /**
     * The text from the column to the end, which is cut off this line.
     */
    public TextLine cutFrom(final int column) {
        final TextLine rest = new TextLine();
        while (chars.size() > column) {
            rest.chars.add(chars.remove(column));
        }
        return rest;
    }

    /**
     * Appends the other line's text after this line's last character.
     */
    public void append(final TextLine other) {
        final int length = getLength();
        while (chars.size() > length) chars.remove(chars.size() - 1);
        chars.addAll(other.chars);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getLength(); i++) {
            sb.append(chars.get(i).value);
        }
        return sb.toString();
    }
}
