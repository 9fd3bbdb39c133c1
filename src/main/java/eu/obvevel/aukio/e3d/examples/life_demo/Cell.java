/*
 * A clickable square tile in the x/z plane, made of two solid triangles and recoloured from two
 * flags: whether it is alive and whether the mouse is over it. Mouse clicks toggle the alive flag,
 * and mouse enter and exit events toggle the hover flag. Both setters funnel through updateColor,
 * so the shown colour always matches the current pair of flags.
 */
package eu.obvevel.aukio.e3d.examples.life_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

class Cell extends AbstractCompositeShape implements MouseInteractionController {
    /**
     * Edge length in world units; Matrix adds its BORDER to this for cell spacing and uses half of
     * it as the per-generation star offset.
     */
    static final int SIZE = 20;

    private final static Color ACTIVE_COLOR = new Color("A8FF");
    private final static Color ACTIVE_COLOR_MOUSE_OVER = new Color("F9FF");
    private final static Color INACTIVE_COLOR = new Color("55F8");
    private final static Color INACTIVE_COLOR_MOUSE_OVER = new Color("77F8");

    /**
     * Next-generation state, written by Matrix for every cell before any alive flag changes and
     * then copied into active.
     */
    public boolean survives;

    // are we alive currently or not?
    private boolean active;
    private boolean isMouseOver = false;

    public Cell(Point3D center) {
        super(center);
        createCellShape();
        setMouseInteractionController(this);
    }

    private void createCellShape() {
        // For SIZE 20 this is 10, so the corners sit at ±10 around the cell's centre.
        double halfSize = SIZE / 2.0;

        Point3D p1, p2, p3, p4;
        p1 = new Point3D(-halfSize, 0, -halfSize);
        p2 = new Point3D(+halfSize, 0, -halfSize);
        p3 = new Point3D(+halfSize, 0, halfSize);
        p4 = new Point3D(-halfSize, 0, halfSize);

        // build two facets of the cell

        addShape(new SolidPolygon(p1, p2, p3, computeCellColor()));
        // Both triangles share the p1–p3 diagonal and together cover the square; at construction
        // both flags are false, so the tile starts in INACTIVE_COLOR.
        addShape(new SolidPolygon(p1, p4, p3, computeCellColor()));
    }

    /**
     * The alive flag picks the colour pair and hover picks the brighter variant of it, e.g. alive
     * and hovered gives ACTIVE_COLOR_MOUSE_OVER.
     */
    private Color computeCellColor() {
        if (active) {
            if (isMouseOver)
                return ACTIVE_COLOR_MOUSE_OVER;

            return ACTIVE_COLOR;
        }

        if (isMouseOver)
            return INACTIVE_COLOR_MOUSE_OVER;

        return INACTIVE_COLOR;

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        updateColor();
    }

    @Override
    public boolean mouseClicked(int button) {
        setActive(!isActive());
        return true;
    }

    @Override
    public boolean mouseEntered() {
        setMouseOver(true);
        return true;
    }

    @Override
    public boolean mouseExited() {
        setMouseOver(false);
        return true;
    }

    private void setMouseOver(boolean isMouseOver) {
        this.isMouseOver = isMouseOver;
        updateColor();
    }

    private void updateColor() {
        setColor(computeCellColor());
    }

}
