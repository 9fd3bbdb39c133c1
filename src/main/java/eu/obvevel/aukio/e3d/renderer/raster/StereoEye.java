package eu.obvevel.aukio.e3d.renderer.raster;

/**
 * Which eye is currently being rendered in a stereo pass. Set on the
 * {@link RenderingContext}; NONE for mono passes.
 */
public enum StereoEye {
    /**
     * This is the default on RenderingContext, and child contexts copy it.
     */
    NONE,
    LEFT,
    RIGHT
}
