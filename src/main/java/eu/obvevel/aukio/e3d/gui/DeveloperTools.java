package eu.obvevel.aukio.e3d.gui;

/**
 * Render switches for developers, toggled from the {@link DeveloperToolsPanel}.
 */
public class DeveloperTools {

    /** Outline every textured triangle in yellow. */
    public volatile boolean showPolygonBorders;

    /** Outline every render segment (tile) in red. */
    public volatile boolean showSegmentBoundaries;

    /** Render only every other segment, leaving the rest as background. */
    public volatile boolean renderAlternateSegments;
}
