package eu.obvevel.aukio.e3d.gui.humaninput;

import eu.obvevel.aukio.e3d.geometry.Point2D;

/**
 * Mouse position on the view, with the button that was clicked (0 when the mouse only moved).
 */
public class MouseEvent {

    public final Point2D coordinate;

    /** 0 for hover, else the AWT button number (1 left, 2 middle, 3 right). */
    public final int button;

    public MouseEvent(final Point2D coordinate, final int button) {
        this.coordinate = coordinate;
        this.button = button;
    }
}
