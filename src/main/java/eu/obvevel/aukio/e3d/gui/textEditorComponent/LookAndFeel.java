package eu.obvevel.aukio.e3d.gui.textEditorComponent;

import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * The "look and feel" class. Encapsulates the colors used by the text editor.
 */
public class LookAndFeel {

    /**
     * These fields are public and non-final, so callers can replace any color on a shared
     * instance. Alpha 255 is passed explicitly where given.
     */
    public Color foreground = new Color(255, 255, 255);
    public Color background = new Color(20, 20, 20, 255);
    public Color tabStopBackground = new Color(25, 25, 25, 255);
    public Color cursorForeground = new Color(255, 255, 255);
    public Color cursorBackground = new Color(255, 0, 0);
    public Color selectionForeground = new Color(255, 255, 255);
    public Color selectionBackground = new Color(0, 80, 80);

}
