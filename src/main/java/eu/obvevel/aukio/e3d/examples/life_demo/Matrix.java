/*
 * Holds a 30 by 30 board of Cells laid out in the x/z plane and runs Conway's Game of Life on it.
 * Cells are tagged with the "surface" group and history markers with the "stars" group, so stars
 * can be moved or removed without touching cells. Each evolve step optionally drops a Star at
 * every live cell, moves all stars by half a cell along negative y, then applies the survival
 * rules in two passes. clear kills every cell and removes all stars.
 */
package eu.obvevel.aukio.e3d.examples.life_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;

class Matrix extends AbstractCompositeShape {

    /**
     * Gap between neighbouring cells; with Cell.SIZE 20 the centre-to-centre pitch is 25.
     */
    private static final int BORDER = 5;

    private static final int SIZE = 30;

    // shape group names
    private static final String GROUP_STARS = "stars";
    private static final String GROUP_SURFACE = "surface";

    /**
     * Indexed as cells[x][z], matching the x and z world axes used by getCellLocation.
     */
    private final Cell[][] cells;

    public Matrix(Point3D location) {
        super(location);

        cells = new Cell[SIZE][];
        for (int x = 0; x < SIZE; x++) {
            cells[x] = new Cell[SIZE];
            for (int z = 0; z < SIZE; z++) {
                Cell cell = new Cell(getCellLocation(x, z));
                cells[x][z] = cell;
                addShape(cell);
            }
        }

        // Tags all cells now so that later setGroupForUngrouped calls pick up only newly added
        // stars.
        setGroupForUngrouped(GROUP_SURFACE);
    }

    /**
     * Clears all living cells from matrix and removes the history stars.
     */
    public void clear() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                cells[x][y].setActive(false);
            }

        }
        removeGroup(GROUP_STARS);
    }

    /**
     * The first pass reads only current alive flags; applying results in the same pass would let
     * already-updated cells skew their neighbours' counts.
     */
    private void computeSurvivedCells() {

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                processCell(x, y);
            }
        }

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                cells[x][y].setActive(cells[x][y].survives);
            }
        }
    }

    private void processCell(int x, int y) {
        int aliveNeighbours = countNeighbours(x, y);

        if (cells[x][y].isActive()) {
            // Example: a live cell with 1 live neighbour dies, and one with 3 stays alive; a dead
            // cell needs exactly 3.
            cells[x][y].survives = (aliveNeighbours == 2) || (aliveNeighbours == 3);
        } else {
            cells[x][y].survives = aliveNeighbours == 3;
        }

    }

    /**
     * Counts the full 3×3 block and then removes the centre if it is alive. Example: a live cell
     * with two live neighbours gives a block count of 3, minus 1 = 2. Off-board positions count as
     * dead, so edges do not wrap.
     */
    private int countNeighbours(int x, int y) {
        int ny, nx;
        int result = 0;

        for (ny = y - 1; ny <= y + 1; ny++) {
            for (nx = x - 1; nx <= x + 1; nx++) {
                if (isCellAlive(nx, ny))
                    result++;
            }
        }

        if (isCellAlive(x, y))
            result--;

        return result;
    }

    private boolean isCellAlive(int x, int y) {

        // These bounds checks let countNeighbours scan past the edges without index errors.
        if (x < 0)
            return false;

        if (x >= SIZE)
            return false;

        if (y < 0)
            return false;

        if (y >= SIZE)
            return false;

        return cells[x][y].isActive();
    }

    /**
     * Runs one cycle of life evolution of in the matrix.
     *
     * @param preserveHistory Whether to add star marks for areas that ever had any
     *                        living cells.
     */
    public void evolve(boolean preserveHistory) {
        // Stars come from the generation before the update; the shift that follows moves new stars
        // as well, so after k steps a star sits at y = -10·k.
        if (preserveHistory)
            markActiveCells();

        shiftStarsUp();

        computeSurvivedCells();
    }

    private Point3D getCellLocation(int x, int z) {
        // For 30 cells at pitch 25 this is -375, so centres run from -375 (index 0) to 350 (index
        // 29).
        final int shift = -(SIZE * (Cell.SIZE + BORDER)) / 2;
        return new Point3D(x * (Cell.SIZE + BORDER) + shift, 0, z * (Cell.SIZE + BORDER) + shift);
    }

    private void markActiveCells() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (!cells[x][y].isActive())
                    continue;

                addShape(new Star(getCellLocation(x, y)));
            }
        }

        // Only the stars just added are ungrouped at this point, so earlier stars and the cells
        // keep their groups.
        setGroupForUngrouped(GROUP_STARS);
    }

    private void shiftStarsUp() {
        for (SubShape subShape : getGroup(GROUP_STARS)) {
            // The cast holds because only Star shapes are ever put into the stars group.
            Star star = (Star) subShape.getShape();
            star.translate(0, -Cell.SIZE / 2.0, 0);
        }
        // Child positions have changed, so the composite's bounds must be recomputed.
        invalidateBounds();
    }

}
