package eu.obvevel.aukio.e3d.renderer.raster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Hex colour codes as the callers write them.
 */
class ColorTest {

    @Test
    void hexCodesWithAlphaInLongAndShortForm() {
        // RRGGBBAA
        assertEquals(0x50FF0000, Color.hex("FF000050").toInt());
        // RGBA: each digit doubled
        assertEquals(0xFFAA88FF, new Color("A8FF").toInt());
    }
}
