package eu.obvevel.aukio.e3d.headless;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Compares an actual rendered image against a golden image pixel by pixel.
 * A pixel counts as a difference when any of its RGB channels differ by more
 * than the given tolerance; the test passes when the fraction of differing
 * pixels stays at or below {@code maxDiffFraction}.
 * <p>
 * Command line:
 * <pre>
 *     GoldenImage actual.png golden.png [channelTolerance] [maxDiffFraction]
 * </pre>
 * Exits with code 0 on pass, 1 on fail and 2 on usage or I/O errors.
 */
public final class GoldenImage {

    private GoldenImage() {
    }

    /** Comparison result. */
    public static final class Result {
        public final boolean passed;
        public final double diffFraction;
        public final int diffPixels;
        public final int totalPixels;

        Result(final boolean passed, final double diffFraction,
               final int diffPixels, final int totalPixels) {
            this.passed = passed;
            this.diffFraction = diffFraction;
            this.diffPixels = diffPixels;
            this.totalPixels = totalPixels;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "%s: %d/%d pixels differ (%.4f)",
                    passed ? "PASS" : "FAIL", diffPixels, totalPixels, diffFraction);
        }
    }

    /**
     * Throws IOException rather than returning a result when the golden file cannot be decoded or
     * the sizes differ. Only red, green and blue are compared; alpha never affects the outcome.
     */
    public static Result compare(final BufferedImage actual, final File goldenFile,
                                 final int channelTolerance,
                                 final double maxDiffFraction) throws IOException {
        final BufferedImage golden = ImageIO.read(goldenFile);
        // ImageIO.read returns null instead of throwing when no installed reader accepts the file,
        // so the null check is the only way to catch an unreadable golden image.
        if (golden == null) {
            throw new IOException("cannot read golden image: " + goldenFile);
        }
        // Sizes must match exactly. Otherwise getRGB on the smaller image would be indexed past
        // its edge.
        if (golden.getWidth() != actual.getWidth()
                || golden.getHeight() != actual.getHeight()) {
            throw new IOException("size mismatch: actual "
                    + actual.getWidth() + "x" + actual.getHeight()
                    + " vs golden " + golden.getWidth() + "x" + golden.getHeight());
        }
        int diff = 0;
        final int width = actual.getWidth();
        final int height = actual.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (differs(actual.getRGB(x, y), golden.getRGB(x, y), channelTolerance)) {
                    diff++;
                }
            }
        }
        final int total = width * height;
        // The pass bound is inclusive. For example, 100 differing pixels out of 10000 gives 0.01,
        // which passes with maxDiffFraction 0.01.
        final double fraction = (double) diff / total;
        return new Result(fraction <= maxDiffFraction, fraction, diff, total);
    }

    /** Writes a red-on-dark diff visualization where pixels differ. */
    public static void saveDiff(final BufferedImage actual, final File goldenFile,
                                final String outPath) throws IOException {
        final BufferedImage golden = ImageIO.read(goldenFile);
        // As in compare: an unreadable golden image, or one too small to cover the actual image,
        // is an IOException.
        if (golden == null) {
            throw new IOException("cannot read golden image: " + goldenFile);
        }
        if (golden.getWidth() < actual.getWidth() || golden.getHeight() < actual.getHeight()) {
            throw new IOException("size mismatch: actual "
                    + actual.getWidth() + "x" + actual.getHeight()
                    + " vs golden " + golden.getWidth() + "x" + golden.getHeight());
        }
        final BufferedImage diff = new BufferedImage(actual.getWidth(),
                actual.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < actual.getHeight(); y++) {
            for (int x = 0; x < actual.getWidth(); x++) {
                final int a = actual.getRGB(x, y);
                // Tolerance is fixed at 0 here, so even a one-step channel difference is marked
                // red, whatever tolerance compare was given.
                if (differs(a, golden.getRGB(x, y), 0)) {
                    // differing: bright red
                    diff.setRGB(x, y, 0xFF0000);
                } else {
                    // matching: mostly dark, keeps a hint of the actual image
                    diff.setRGB(x, y, (a >> 2) & 0x3F3F3F);
                }
            }
        }
        ImageIO.write(diff, "png", new File(outPath));
    }

    /**
     * Checks red, green and blue (shifts 16, 8, 0) and stops at the first channel over the
     * tolerance. With tolerance 2, values 100 and 103 differ, but 100 and 102 do not.
     */
    private static boolean differs(final int rgb1, final int rgb2,
                                   final int tolerance) {
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int c1 = (rgb1 >> shift) & 0xFF;
            final int c2 = (rgb2 >> shift) & 0xFF;
            if (Math.abs(c1 - c2) > tolerance) {
                return true;
            }
        }
        return false;
    }

    public static void main(final String[] args) {
        if (args.length < 2) {
            System.err.println("usage: GoldenImage actual.png golden.png "
                    + "[channelTolerance] [maxDiffFraction]");
            System.exit(2);
        }
        try {
            // Defaults of 0 and 0.0 require every pixel to match exactly. A malformed number
            // raises NumberFormatException, which the catch below turns into exit code 2.
            final int tolerance = args.length > 2 ? Integer.parseInt(args[2]) : 0;
            final double maxFraction = args.length > 3 ? Double.parseDouble(args[3]) : 0.0;
            final BufferedImage actual = ImageIO.read(new File(args[0]));
            final Result result = compare(actual, new File(args[1]), tolerance, maxFraction);
            System.out.println(result);
            // Exit code 1 means the images compared but failed the threshold, which is distinct
            // from 2 for errors.
            System.exit(result.passed ? 0 : 1);
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(2);
        }
    }
}
