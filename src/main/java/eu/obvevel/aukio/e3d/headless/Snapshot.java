package eu.obvevel.aukio.e3d.headless;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Renders a scene to a {@link BufferedImage}. The software-rendering
 * pipeline runs in the caller's thread: scene shapes are transformed to
 * screen coordinates, sorted and then painted.
 */
public final class Snapshot {

    private Snapshot() {
    }

    /**
     * Renders a scene from a "x, y, z, yaw, pitch, roll" pose string.
     *
     * @param scene    scene shapes to render
     * @param lighting lights to apply
     * @param pose     pose string, for example
     *                 {@code "2.0, 1.0, 1.0, -1.3, -2.5, 0.0"}
     * @param width    image width in pixels
     * @param height   image height in pixels
     */
    public static BufferedImage render(final ShapeCollection scene,
                                       final LightingManager lighting,
                                       final String pose,
                                       final int width, final int height) {
        return render(scene, lighting, cameraFromPose(pose), width, height);
    }

    /** Renders a scene from an explicit camera. */
    public static BufferedImage render(final ShapeCollection scene,
                                       final LightingManager lighting,
                                       final Camera camera,
                                       final int width, final int height) {
        final RenderingContext ctx = new RenderingContext(width, height, 1);
        // Set before renderInto so painting sees these lights. A null manager is passed through
        // unchanged.
        ctx.lightingManager = lighting;
        // Background 0 fills every pixel not painted by a shape with zero.
        renderInto(scene, camera, ctx, 0);
        return ctx.getImage();
    }

    /** Renders into an existing context, reusing its buffers across frames. */
    public static void renderInto(final ShapeCollection scene, final Camera camera,
                                  final RenderingContext ctx,
                                  final int backgroundArgb) {
        // copy the camera position instead of aliasing it
        final Point3D location = camera.getTransform().getTranslation();
        ctx.viewerPosition.x = location.x;
        ctx.viewerPosition.y = location.y;
        ctx.viewerPosition.z = location.z;
        // reset buffers for this frame
        Arrays.fill(ctx.pixels, backgroundArgb);
        // Negative infinity marks pixels nothing has been drawn into. dumpDepth maps only positive
        // values, so these stay black.
        Arrays.fill(ctx.depth, Float.NEGATIVE_INFINITY);

        // transform shapes to screen coordinates
        scene.transformShapes(camera, ctx);
        // sort shapes
        scene.sortShapes(ctx.vertexSlot);
        // paint all shapes into pixels/depth
        scene.paintShapes(ctx);

        // debugging aid: dump the z-buffer as a grayscale image
        if (System.getProperty("aukio.zbuffer.dumpDepth") != null) {
            // The same path is overwritten on every frame while the property is set, so it ends up
            // holding the latest frame.
            dumpDepth(ctx, System.getProperty("aukio.zbuffer.dumpDepth"));
        }

        // Incremented only after painting and the optional dump, so during this frame's steps it
        // still holds the previous count.
        ctx.frameNumber++;
    }

    private static void dumpDepth(final RenderingContext ctx, final String path) {
        final int w = ctx.width;
        final int h = ctx.height;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // getData gives the image's own backing array, so writing into out changes img directly
        // without setRGB.
        final byte[] out = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        // depth stores 1/distance; normalize by logarithm
        double maxLog = 1.0;
        for (int i = 0; i < w * h; i++) {
            final float dw = ctx.depth[i];
            if (dw > 0f) {
                maxLog = Math.max(maxLog, Math.log(1.0 / dw));
            }
        }
        for (int i = 0; i < w * h; i++) {
            final float dw = ctx.depth[i];
            if (dw > 0f) {
                final double z = 1.0 / dw;
                // For example, with maxLog = ln 100, a pixel at distance 10 maps to 255 * ln 10 /
                // ln 100, about 127.
                out[i] = (byte) (255.0 * Math.log(z) / maxLog);
            }
        }
        try {
            ImageIO.write(img, "png", new File(path));
        } catch (IOException e) {
            // Failure is only reported. The frame has already been rendered and is returned as
            // usual.
            System.out.println("depth dump failed: " + e.getMessage());
        }
    }

    /**
     * Builds a camera from a "x, y, z, yaw, pitch, roll" pose string.
     */
    public static Camera cameraFromPose(final String pose) {
        // Exactly six fields are required, so a trailing comma or a missing angle is rejected.
        // Whitespace around each value is trimmed below.
        final String[] parts = pose.split(",", -1);
        if (parts.length != 6) {
            throw new IllegalArgumentException(
                    "pose must have 6 comma-separated values (x, y, z, yaw, pitch, roll), got: " + pose);
        }
        final double[] v = new double[6];
        for (int i = 0; i < 6; i++) {
            // A non-numeric field raises NumberFormatException from parseDouble.
            v[i] = Double.parseDouble(parts[i].trim());
        }
        final Camera camera = new Camera();
        camera.getTransform().set(v[0], v[1], v[2], v[3], v[4], v[5]);
        return camera;
    }

    /**
     * Returns {@code "x, y, z, yaw, pitch, roll"} - the inverse of
     * {@link #cameraFromPose(String)} for logging and replaying poses.
     */
    public static String poseString(final Camera camera) {
        final Point3D p = camera.getTransform().getTranslation();
        final double[] angles = camera.getTransform().getRotation().toAngles();
        // Locale.ROOT ensures '.' decimals, because a decimal comma would break the six-field
        // split in cameraFromPose. Two decimals mean a round trip keeps values only to 0.01.
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f, %.2f, %.2f, %.2f",
                p.x, p.y, p.z, angles[0], angles[1], angles[2]);
    }

    /** Saves the image as a PNG file. */
    public static void save(final BufferedImage image, final String path) throws IOException {
        ImageIO.write(image, "png", new File(path));
    }

}
