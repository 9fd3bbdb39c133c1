package eu.obvevel.aukio.e3d.headless;

import java.awt.image.BufferedImage;

/**
 * Pixel-level assertions over {@link BufferedImage} render results. All
 * operations ignore the alpha channel and treat a pixel as unpainted when
 * it matches the given background color exactly.
 */
public final class PixelAssertions {

    private PixelAssertions() {
    }

    /** Fraction of the whole image painted in the background color. */
    public static double unpaintedFraction(final BufferedImage image,
                                           final int backgroundRgb) {
        // The whole image is the region 0..1 on both axes, with exclusive upper bounds, so every
        // pixel is covered.
        return unpaintedFraction(image, backgroundRgb, 0, 0, 1, 1);
    }

    /**
     * Fraction of the region painted in the background color; region bounds
     * are given as relative coordinates (0..1) of the image width/height,
     * the upper bounds being exclusive.
     */
    public static double unpaintedFraction(final BufferedImage image,
                                           final int backgroundRgb,
                                           final double xFrom, final double yFrom,
                                           final double xTo, final double yTo) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The alpha byte is dropped from both sides, so 0xFF000000 and 0x000000 count as the same
        // background.
        final int bg = backgroundRgb & 0xFFFFFF;
        int total = 0;
        int unpainted = 0;
        // Bounds are truncated toward zero. For a width of 10, xFrom 0.25 and xTo 0.75 cover
        // columns 2 to 6. Bounds outside 0..1 are not clamped and must be kept in range by the
        // caller.
        for (int y = (int) (height * yFrom); y < (int) (height * yTo); y++) {
            for (int x = (int) (width * xFrom); x < (int) (width * xTo); x++) {
                total++;
                if ((image.getRGB(x, y) & 0xFFFFFF) == bg) {
                    unpainted++;
                }
            }
        }
        // An empty region, for example xFrom equal to xTo, yields 0 instead of dividing by zero.
        return total == 0 ? 0 : (double) unpainted / total;
    }

    /** Number of pixels whose color differs from the background color. */
    public static long countPainted(final BufferedImage image, final int backgroundRgb) {
        final int bg = backgroundRgb & 0xFFFFFF;
        // A long counter, so totals for very large images cannot wrap.
        long painted = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != bg) {
                    painted++;
                }
            }
        }
        return painted;
    }

    /** Number of pixels with the given exact RGB color. */
    public static long countColor(final BufferedImage image, final int rgb) {
        final int wanted = rgb & 0xFFFFFF;
        long count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == wanted) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Renders a grid of pixel colors around (cx, cy) as hex, sampled every
     * {@code stride} pixels. Out-of-image samples are shown as dashes.
     */
    public static String dumpPixelGrid(final BufferedImage image, final int cx,
                                       final int cy, final int radius,
                                       final int stride) {
        final StringBuilder sb = new StringBuilder();
        // The grid is (2*radius+1) cells square. With radius 2 and stride 4, it samples offsets
        // -8, -4, 0, 4 and 8 on each axis.
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                final int x = cx + dx * stride;
                final int y = cy + dy * stride;
                if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
                    sb.append("  ----");
                } else {
                    sb.append(String.format("%06X", image.getRGB(x, y) & 0xFFFFFF));
                }
                // The space goes only between cells, so no row ends with a trailing separator.
                if (dx < radius) {
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

}
