package eu.obvevel.aukio.e3d.renderer.raster.lighting;

import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * Atmospheric haze: surfaces fade toward the sky colour with distance, linearly from
 * {@code e3d.haze.start} to full at {@code e3d.haze.end} (world units). Off unless
 * {@code e3d.haze.end} is set above the start.
 */
public final class Atmosphere {

    private static final double START = Double.parseDouble(System.getProperty("e3d.haze.start", "0"));
    private static final double END = Double.parseDouble(System.getProperty("e3d.haze.end", "0"));

    private Atmosphere() {
    }

    public static boolean enabled() {
        return END > START;
    }

    /**
     * Haze share at the given view depth: 0 before the start, 1 at the end and beyond.
     */
    public static float factor(final double depth) {
        return (float) Math.max(0, Math.min(1, (depth - START) / (END - START)));
    }

    /**
     * The colour surfaces fade into, or null when the scene has no sky.
     */
    public static Color targetColor(final LightingManager lightingManager) {
        return lightingManager == null ? null : lightingManager.getSkyColor();
    }
}
