package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import eu.obvevel.aukio.e3d.renderer.raster.texture.TextureBitmap;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows and columns of monospaced text on a flat rectangle in 3D space, each cell with its own
 * foreground and background colour.
 * <p>
 * The whole canvas is one SDF texture on two triangles: the mask holds the signed distance field
 * of each cell's glyph, the foreground and background bitmaps hold each cell's colours. The
 * glyph distance fields are made at run time from a java.awt font.
 * <p>
 * Local plane: x to the right, y down, centred on the location and facing -z, so that a camera
 * looking along +z reads the text.
 */
public class TextCanvas extends AbstractCompositeShape {

    /**
     * Size of one character cell in world units.
     */
    public static final double CELL_WIDTH = 8;
    public static final double CELL_HEIGHT = 16;

    /**
     * Size of one character cell in texels, the unit of the texture coordinates that a click on
     * the canvas reports.
     */
    public static final int CELL_WIDTH_TEXELS = 16;
    public static final int CELL_HEIGHT_TEXELS = 32;

    /**
     * Distance in texels over which the glyph distance field runs from fully inside to the
     * outline, and from the outline to fully outside.
     */
    static final double SPREAD_TEXELS = 3;

    /**
     * Glyphs are drawn this many times finer than the texels, to measure distances below a texel.
     */
    private static final int SUPERSAMPLING = 4;

    /**
     * Mask texel value of a cell with nothing in it: fully outside.
     */
    private static final int EMPTY_MASK = 0xFFFFFFFF;

    /**
     * Distance fields of the glyphs made so far, shared by all canvases.
     */
    private static final ConcurrentHashMap<Character, int[]> GLYPHS = new ConcurrentHashMap<>();

    private final int rows;
    private final int columns;
    private final Color foreground;
    private final Color background;
    private final TextureBitmap mask;
    private final TextureBitmap foregroundBitmap;
    private final TextureBitmap backgroundBitmap;

    /**
     * @param location   centre and orientation of the canvas
     * @param dimensions rows and columns of text
     * @param foreground initial text colour of every cell
     * @param background initial background colour of every cell; alpha below 255 makes it
     *                   see-through
     */
    public TextCanvas(final Transform location, final TextPointer dimensions,
                      final Color foreground, final Color background) {
        super(location);
        rows = dimensions.row;
        columns = dimensions.column;
        this.foreground = foreground;
        this.background = background;

        final int width = columns * CELL_WIDTH_TEXELS;
        final int height = rows * CELL_HEIGHT_TEXELS;
        mask = new TextureBitmap(width, height, 1);
        foregroundBitmap = new TextureBitmap(width, height, 1);
        backgroundBitmap = new TextureBitmap(width, height, 1);
        final Texture texture = new Texture(backgroundBitmap, foregroundBitmap, mask, SPREAD_TEXELS);
        clear();

        final double right = columns * CELL_WIDTH / 2;
        final double bottom = rows * CELL_HEIGHT / 2;
        final Point3D topLeft = new Point3D(-right, -bottom, 0);
        final Point3D topRight = new Point3D(right, -bottom, 0);
        final Point3D bottomLeft = new Point3D(-right, bottom, 0);
        final Point3D bottomRight = new Point3D(right, bottom, 0);
        // Both triangles wind so that they face -z when backface culling is on.
        addShape(new TexturedTriangle(new Vertex(topLeft, new Point2D(0, 0)),
                new Vertex(bottomRight, new Point2D(width, height)),
                new Vertex(topRight, new Point2D(width, 0)), texture));
        addShape(new TexturedTriangle(new Vertex(topLeft, new Point2D(0, 0)),
                new Vertex(bottomLeft, new Point2D(0, height)),
                new Vertex(bottomRight, new Point2D(width, height)), texture));
    }

    /**
     * Empties every cell and gives it the canvas's initial colours.
     */
    public void clear() {
        Arrays.fill(mask.pixels, EMPTY_MASK);
        Arrays.fill(foregroundBitmap.pixels, foreground.toInt());
        Arrays.fill(backgroundBitmap.pixels, background.toInt());
    }

    /**
     * Clears the canvas and writes the text from the top-left cell; lines are separated by '\n'.
     * What falls outside the canvas is left out.
     */
    public void setText(final String text) {
        clear();
        final String[] lines = text.split("\n", -1);
        for (int row = 0; row < Math.min(rows, lines.length); row++) {
            for (int column = 0; column < Math.min(columns, lines[row].length()); column++) {
                putChar(row, column, lines[row].charAt(column));
            }
        }
    }

    /**
     * Writes one character into a cell; a space empties it.
     */
    public void putChar(final int row, final int column, final char c) {
        final int[] glyph = c == ' ' ? null : GLYPHS.computeIfAbsent(c, TextCanvas::glyphMask);
        final int[] pixels = mask.pixels;
        for (int y = 0; y < CELL_HEIGHT_TEXELS; y++) {
            final int offset = (row * CELL_HEIGHT_TEXELS + y) * mask.width + column * CELL_WIDTH_TEXELS;
            if (glyph == null) {
                Arrays.fill(pixels, offset, offset + CELL_WIDTH_TEXELS, EMPTY_MASK);
            } else {
                System.arraycopy(glyph, y * CELL_WIDTH_TEXELS, pixels, offset, CELL_WIDTH_TEXELS);
            }
        }
    }

    /**
     * Sets the text colour of one cell.
     */
    public void setForegroundColor(final int row, final int column, final Color color) {
        fillCell(foregroundBitmap, row, column, color.toInt());
    }

    /**
     * Sets the background colour of one cell.
     */
    public void setBackgroundColor(final int row, final int column, final Color color) {
        fillCell(backgroundBitmap, row, column, color.toInt());
    }

    private static void fillCell(final TextureBitmap bitmap, final int row, final int column,
                                 final int argb) {
        for (int y = 0; y < CELL_HEIGHT_TEXELS; y++) {
            final int offset = (row * CELL_HEIGHT_TEXELS + y) * bitmap.width + column * CELL_WIDTH_TEXELS;
            Arrays.fill(bitmap.pixels, offset, offset + CELL_WIDTH_TEXELS, argb);
        }
    }

    /**
     * Makes the distance field of one character, one cell in size, as mask texels (see
     * {@link Texture#sdfMask}).
     */
    static int[] glyphMask(final char c) {
        final int s = SUPERSAMPLING;
        final int w = CELL_WIDTH_TEXELS * s;
        final int h = CELL_HEIGHT_TEXELS * s;
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        final Graphics2D g = image.createGraphics();
        // The font is sized so that ascent plus descent fill 90% of the cell height and a
        // character 90% of its width, whichever is smaller.
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, h);
        FontMetrics metrics = g.getFontMetrics(font);
        font = font.deriveFont(h * Math.min(0.9f * h / (metrics.getAscent() + metrics.getDescent()),
                0.9f * w / metrics.charWidth('M')));
        metrics = g.getFontMetrics(font);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        final int baseline = (h - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
        g.drawString(String.valueOf(c), (w - metrics.charWidth(c)) / 2, baseline);
        g.dispose();

        final boolean[] inside = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                inside[y * w + x] = image.getRaster().getSample(x, y, 0) > 127;
            }
        }

        final int[] result = new int[CELL_WIDTH_TEXELS * CELL_HEIGHT_TEXELS];
        // Fine pixels further than this from a texel cannot change its clamped value.
        final int reach = (int) Math.ceil((SPREAD_TEXELS + 1) * s);
        for (int ty = 0; ty < CELL_HEIGHT_TEXELS; ty++) {
            for (int tx = 0; tx < CELL_WIDTH_TEXELS; tx++) {
                // The renderer samples the mask bilinearly with texel (tx, ty) at texture
                // coordinate (tx, ty), so the distance is measured from that point.
                final double px = tx * s;
                final double py = ty * s;
                double toInside = reach;
                double toOutside = reach;
                for (int y = Math.max(0, ty * s - reach); y < Math.min(h, ty * s + reach); y++) {
                    for (int x = Math.max(0, tx * s - reach); x < Math.min(w, tx * s + reach); x++) {
                        final double d = Math.hypot(x + 0.5 - px, y + 0.5 - py);
                        if (inside[y * w + x]) {
                            toInside = Math.min(toInside, d);
                        } else {
                            toOutside = Math.min(toOutside, d);
                        }
                    }
                }
                // Negative inside the glyph, positive outside, 0 on the outline; in texels.
                final double distance = (toInside - toOutside) / s;
                final int value = (int) Math.round(Math.max(0, Math.min(255,
                        127.5 + 127.5 * distance / SPREAD_TEXELS)));
                result[ty * CELL_WIDTH_TEXELS + tx] = 0xFF000000 | value << 16 | value << 8 | value;
            }
        }
        return result;
    }
}
