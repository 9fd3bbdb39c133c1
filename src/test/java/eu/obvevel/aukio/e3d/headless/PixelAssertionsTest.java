package eu.obvevel.aukio.e3d.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * PixelAssertions on a 4x4 image: transparent black background, the left column red and one
 * green pixel.
 */
class PixelAssertionsTest {

    private static BufferedImage image() {
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 4; y++) {
            image.setRGB(0, y, 0xFFFF0000);
        }
        image.setRGB(2, 2, 0xFF00FF00);
        return image;
    }

    @Test
    void countsIgnoreAlphaAndRegionsUseExclusiveUpperBounds() {
        final BufferedImage image = image();
        // The background pixels have alpha 0, the given background alpha 0xFF.
        assertEquals(11 / 16.0, PixelAssertions.unpaintedFraction(image, 0xFF000000));
        // Columns 0..1, rows 0..1: two red pixels out of four.
        assertEquals(0.5, PixelAssertions.unpaintedFraction(image, 0, 0, 0, 0.5, 0.5));
        assertEquals(0, PixelAssertions.unpaintedFraction(image, 0, 0.5, 0, 0.5, 1));
        assertEquals(5, PixelAssertions.countPainted(image, 0));
        assertEquals(4, PixelAssertions.countColor(image, 0xFF0000));
    }

    @Test
    void gridDumpSamplesEveryStrideAndDashesOutsideTheImageInAlignedColumns() {
        assertEquals("FF0000 000000   ----\n"
                        + "FF0000 00FF00   ----\n"
                        + "  ----   ----   ----\n",
                PixelAssertions.dumpPixelGrid(image(), 2, 2, 1, 2));
    }
}
