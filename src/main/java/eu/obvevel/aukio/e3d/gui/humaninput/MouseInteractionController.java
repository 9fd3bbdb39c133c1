package eu.obvevel.aukio.e3d.gui.humaninput;

/**
 * Receives the mouse events of the shapes it is set on. Each method returns true when the view
 * needs repainting.
 */
public interface MouseInteractionController {

    boolean mouseClicked(int button);

    boolean mouseEntered();

    boolean mouseExited();

    /**
     * A click at the given texture coordinates of the shape (NaN when unknown). A controller
     * that wants keyboard focus pushes itself onto the focus stack.
     */
    default boolean mouseClicked(final int button, final double textureU, final double textureV,
                                 final KeyboardFocusStack focusStack) {
        return mouseClicked(button);
    }

    /**
     * The mouse rests over the shape at the given texture coordinates (NaN when unknown).
     */
    default boolean mouseHover(final double textureU, final double textureV) {
        return false;
    }
}
