package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TextCanvasTest {

    /**
     * The renderer draws the foreground where the mask's red channel is below 127.5, so a glyph's
     * stroke must be below it and an empty corner of its cell above it.
     */
    @Test
    void glyphMaskIsInsideOnTheStrokeAndOutsideInTheCorner() {
        final int[] mask = TextCanvas.glyphMask('|');
        final int w = TextCanvas.CELL_WIDTH_TEXELS;
        final int stroke = mask[TextCanvas.CELL_HEIGHT_TEXELS / 2 * w + w / 2] >> 16 & 0xFF;
        final int corner = mask[0] >> 16 & 0xFF;
        assertTrue(stroke < 127.5, "stroke " + stroke);
        assertTrue(corner > 127.5, "corner " + corner);
    }
}
