package eu.obvevel.aukio.e3d.renderer.raster.texture;

import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * Makes textures from code, without image files.
 */
public final class TextureGenerator {

    private TextureGenerator() {
    }

    /**
     * Square texture with a solid border whose glow fades toward the centre.
     *
     * @param size        width and height in texels
     * @param color       colour of the border and its glow
     * @param borderWidth width of the solid border in texels
     * @param glowAlpha   opacity (0..255) of the glow next to the border; it falls to 0 at the
     *                    centre
     * @param hasAlpha    true leaves the inside see-through with the glow translucent; false fills
     *                    it opaque, the glow blended over black
     * @param maxUpscale  largest magnification with a smoothed, upscaled copy
     *                    (see {@link Texture#Texture(int, int, int)})
     */
    public static Texture glowingBorder(final int size, final Color color, final int borderWidth,
                                        final int glowAlpha, final boolean hasAlpha,
                                        final int maxUpscale) {
        final Texture texture = new Texture(size, size, maxUpscale);
        final int[] pixels = texture.primaryBitmap.pixels;
        final int rgb = color.r << 16 | color.g << 8 | color.b;
        // Distance from the border's inner edge to the centre, over which the glow fades out.
        final double glowLength = Math.max(1, size / 2.0 - borderWidth);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Distance of the texel centre from the nearest edge.
                final double edge = Math.min(Math.min(x, size - 1 - x), Math.min(y, size - 1 - y)) + 0.5;
                final int alpha;
                if (edge < borderWidth) {
                    alpha = 255;
                } else {
                    // Quadratic fade: strong next to the border, soft toward the centre.
                    final double t = Math.min(1, (edge - borderWidth) / glowLength);
                    alpha = (int) Math.round(glowAlpha * (1 - t) * (1 - t));
                }
                if (hasAlpha) {
                    pixels[y * size + x] = alpha << 24 | rgb;
                } else {
                    pixels[y * size + x] = 0xFF000000
                            | (color.r * alpha / 255) << 16
                            | (color.g * alpha / 255) << 8
                            | color.b * alpha / 255;
                }
            }
        }
        texture.hasAlpha = hasAlpha;
        return texture;
    }
}
