package eu.obvevel.aukio.e3d.gui;

/**
 * Called by the {@link ViewPanel} once per frame, before the frame is rendered.
 */
public interface FrameListener {

    /**
     * @param viewPanel                        the panel about to render
     * @param millisecondsSinceLastFrameUpdate time since the previous frame
     * @return true when the scene changed and the frame needs redrawing
     */
    boolean onFrame(ViewPanel viewPanel, int millisecondsSinceLastFrameUpdate);
}
