/*
 * Plays a blinker on the Life board. Three cells are switched on by clicks in a line along z at x
 * 10. One generation turns the line to run along x through the same centre, and the next turns it
 * back. Clearing then leaves no cell alive.
 */
package eu.obvevel.aukio.e3d.examples.life_demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.obvevel.aukio.e3d.geometry.Point3D;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Game of Life rules on the 30 x 30 board.
 */
class MatrixTest {

    private final Matrix matrix = new Matrix(Point3D.origin());

    /**
     * Cells are added column by column: x * 30 + z.
     */
    private Cell cell(final int x, final int z) {
        return (Cell) matrix.getSubShapesRegistry().get(x * 30 + z).getShape();
    }

    private Set<String> liveCells() {
        final Set<String> live = new TreeSet<>();
        for (int x = 0; x < 30; x++)
            for (int z = 0; z < 30; z++)
                if (cell(x, z).isActive())
                    live.add(x + "," + z);
        return live;
    }

    @Test
    void blinkerFlipsBetweenRowAndColumnAndClearEmptiesTheBoard() {
        cell(10, 9).mouseClicked(1);
        cell(10, 10).mouseClicked(1);
        cell(10, 11).mouseClicked(1);

        matrix.evolve(false);
        assertEquals(Set.of("9,10", "10,10", "11,10"), liveCells());
        matrix.evolve(true);
        assertEquals(Set.of("10,9", "10,10", "10,11"), liveCells());
        // After the evolve(true) step the "stars" group holds one member per live cell, three
        // here, and clearing empties it.
        assertEquals(3, matrix.getGroup("stars").size());

        matrix.clear();
        assertEquals(Set.of(), liveCells());
        assertEquals(0, matrix.getGroup("stars").size());
    }
}
