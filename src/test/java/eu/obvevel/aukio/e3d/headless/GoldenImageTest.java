package eu.obvevel.aukio.e3d.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GoldenImage command line, run in a child JVM because it ends with System.exit.
 */
class GoldenImageTest {

    @TempDir
    Path dir;

    @Test
    void commandLineExitsZeroOnPassOneOnFailTwoOnError() throws Exception {
        final String golden = png("golden.png", 0x808080);
        final String actual = png("actual.png", 0x848080);
        final String missing = dir.resolve("missing.png").toString();

        // A red step of 4: passes only when the tolerance argument allows it.
        exits(0, actual, golden, "4");
        exits(1, actual, golden);
        exits(2, actual, missing);
        exits(2, actual);
    }

    /** Writes a 4x4 PNG of one colour and returns its path. */
    private String png(final String name, final int rgb) throws IOException {
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final File file = dir.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Runs GoldenImage.main with the arguments and checks its exit code. */
    private static void exits(final int expected, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                GoldenImage.class.getName()));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertEquals(expected, process.waitFor(), output);
    }
}
