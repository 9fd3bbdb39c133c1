/*
 * Holds an RGBA colour whose channels stay in 0..255. The int and double constructors go through
 * set, which clamps each channel, while the hex constructor parses digits straight into the
 * fields. toInt packs the channels as 0xAARRGGBB, and toString prints them in RRGGBBAA order.
 */
package eu.obvevel.aukio.e3d.renderer.raster;

/**
 * RGBA colour with 0..255 channels. Alpha 255 is opaque.
 */
public class Color {

    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);
    public static final Color BLUE = new Color(0, 0, 255);
    public static final Color YELLOW = new Color(255, 255, 0);
    public static final Color CYAN = new Color(0, 255, 255);
    public static final Color MAGENTA = new Color(255, 0, 255);
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(0, 0, 0);

    /**
     * These are public and mutable; set keeps them in range, but direct writes are not clamped.
     */
    public int r, g, b, a;

    public Color(final int r, final int g, final int b) {
        this(r, g, b, 255);
    }

    public Color(final int r, final int g, final int b, final int a) {
        set(r, g, b, a);
    }

    /**
     * Channels on a 0..1 scale; values outside are clamped.
     */
    public Color(final double r, final double g, final double b, final double a) {
        // Scaling then truncating gives 127 for 0.5 and 306 for 1.2, and set clamps 306 to 255.
        this((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    /**
     * Hexadecimal colour: "RGB", "RGBA", "RRGGBB" or "RRGGBBAA". Without alpha the colour is
     * opaque.
     */
    public Color(final String hex) {
        final int length = hex.length();
        if (length == 3 || length == 4) {
            // Multiplying a digit by 17 repeats it, so "F" gives 255 and "8" gives 136 (0x88).
            r = 17 * Integer.parseInt(hex.substring(0, 1), 16);
            g = 17 * Integer.parseInt(hex.substring(1, 2), 16);
            b = 17 * Integer.parseInt(hex.substring(2, 3), 16);
            a = length == 4 ? 17 * Integer.parseInt(hex.substring(3, 4), 16) : 255;
        } else if (length == 6 || length == 8) {
            r = Integer.parseInt(hex.substring(0, 2), 16);
            g = Integer.parseInt(hex.substring(2, 4), 16);
            b = Integer.parseInt(hex.substring(4, 6), 16);
            a = length == 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
        } else {
            throw new IllegalArgumentException("Unsupported color code: " + hex);
        }
    }

    public static Color hex(final String hex) {
        return new Color(hex);
    }

    public Color set(final int r, final int g, final int b, final int a) {
        this.r = clamp(r);
        this.g = clamp(g);
        this.b = clamp(b);
        this.a = clamp(a);
        return this;
    }

    private static int clamp(final int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Packed 0xAARRGGBB value.
     */
    public int toInt() {
        // Alpha of 128 or more sets the sign bit, so opaque colours pack to negative ints.
        return a << 24 | r << 16 | g << 8 | b;
    }

    @Override
    public String toString() {
        // Alpha comes last here, so opaque red prints as Color{FF0000FF}, unlike toInt's AARRGGBB
        // order.
        return String.format("Color{%02X%02X%02X%02X}", r, g, b, a);
    }
}
