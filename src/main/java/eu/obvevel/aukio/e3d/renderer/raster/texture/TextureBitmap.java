package eu.obvevel.aukio.e3d.renderer.raster.texture;

/**
 * One bitmap of a {@link Texture}: its primary bitmap, a resampled copy of it (mip-map), or one
 * of the SDF bitmaps.
 */
public class TextureBitmap {

    /**
     * Pixels as packed ARGB ints, row by row: the pixel at (x, y) is {@code pixels[y * width + x]}.
     */
    public final int[] pixels;

    public final int width;

    public final int height;

    /**
     * Size of this bitmap relative to the texture's primary bitmap. Texture coordinates, given in
     * texels of the primary bitmap, are multiplied by it to address this bitmap. Example: 0.5 for
     * a mip-map of half the size, 2 for a bitmap upscaled twice.
     */
    public final double multiplicationFactor;

    /**
     * Creates a bitmap of transparent black pixels.
     */
    public TextureBitmap(final int width, final int height, final double multiplicationFactor) {
        this(width, height, new int[width * height], multiplicationFactor);
    }

    /**
     * Wraps the given pixel array, which is not copied.
     */
    public TextureBitmap(final int width, final int height, final int[] pixels,
                         final double multiplicationFactor) {
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("Pixel array length " + pixels.length
                    + " does not match " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.multiplicationFactor = multiplicationFactor;
    }

    /**
     * Returns a copy half as wide and half as high (at least 1 pixel), each pixel the average of
     * the 2x2 pixels it covers, alpha included.
     */
    TextureBitmap downscaled() {
        final int w = Math.max(1, width / 2);
        final int h = Math.max(1, height / 2);
        final int[] result = new int[w * h];
        for (int y = 0; y < h; y++) {
            // With an odd or 1-pixel side the last source row/column is reused.
            final int y0 = Math.min(y * 2, height - 1);
            final int y1 = Math.min(y * 2 + 1, height - 1);
            for (int x = 0; x < w; x++) {
                final int x0 = Math.min(x * 2, width - 1);
                final int x1 = Math.min(x * 2 + 1, width - 1);
                result[y * w + x] = average(pixels[y0 * width + x0], pixels[y0 * width + x1],
                        pixels[y1 * width + x0], pixels[y1 * width + x1]);
            }
        }
        return new TextureBitmap(w, h, result, multiplicationFactor * w / width);
    }

    /**
     * Returns a copy {@code factor} times as wide and high, bilinearly interpolated between the
     * pixel centres, so that a magnified texture looks smooth instead of blocky.
     */
    TextureBitmap upscaled(final int factor) {
        final int w = width * factor;
        final int h = height * factor;
        final int[] result = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Source position of this pixel's centre, measured from the first source pixel's
            // centre and clamped at the borders.
            final double sy = Math.max(0, Math.min(height - 1, (y + 0.5) / factor - 0.5));
            final int y0 = (int) sy;
            final int y1 = Math.min(y0 + 1, height - 1);
            final double fy = sy - y0;
            for (int x = 0; x < w; x++) {
                final double sx = Math.max(0, Math.min(width - 1, (x + 0.5) / factor - 0.5));
                final int x0 = (int) sx;
                final int x1 = Math.min(x0 + 1, width - 1);
                final double fx = sx - x0;
                int pixel = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    final double top = (1 - fx) * (pixels[y0 * width + x0] >>> shift & 255)
                            + fx * (pixels[y0 * width + x1] >>> shift & 255);
                    final double bottom = (1 - fx) * (pixels[y1 * width + x0] >>> shift & 255)
                            + fx * (pixels[y1 * width + x1] >>> shift & 255);
                    pixel |= (int) Math.round((1 - fy) * top + fy * bottom) << shift;
                }
                result[y * w + x] = pixel;
            }
        }
        return new TextureBitmap(w, h, result, multiplicationFactor * factor);
    }

    /**
     * Channel-wise average of four packed ARGB pixels.
     */
    private static int average(final int p1, final int p2, final int p3, final int p4) {
        int pixel = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int sum = (p1 >>> shift & 255) + (p2 >>> shift & 255)
                    + (p3 >>> shift & 255) + (p4 >>> shift & 255);
            pixel |= (sum + 2) / 4 << shift;
        }
        return pixel;
    }
}
