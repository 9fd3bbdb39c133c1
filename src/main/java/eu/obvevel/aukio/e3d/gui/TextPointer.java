package eu.obvevel.aukio.e3d.gui;

/**
 * A place in text: a row and a column, both counted from 0. Also used as text dimensions
 * (rows by columns).
 */
public class TextPointer {

    public int row;
    public int column;

    public TextPointer() {
    }

    public TextPointer(final int row, final int column) {
        this.row = row;
        this.column = column;
    }

    public TextPointer(final TextPointer source) {
        this(source.row, source.column);
    }

    /**
     * Orders by row, then column.
     */
    public int compareTo(final TextPointer other) {
        return row != other.row ? Integer.compare(row, other.row) : Integer.compare(column, other.column);
    }
}
