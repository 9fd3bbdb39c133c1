/*
 * Builds a multi-line text report of a scene, one section each for shapes, lights, camera and
 * global illumination, always in that order. A section is appended only when its argument is
 * non-null, so a caller can dump just the parts it has. The camera line reuses
 * Snapshot.poseString, so it can be fed back to Snapshot.cameraFromPose to replay the view.
 */
package eu.obvevel.aukio.e3d.headless;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.gi.GlobalIllumination;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;

import java.util.Locale;

/**
 * Textual dump of the renderer's main state - shapes, lights, camera and
 * global illumination. Complements the pixel-level assertions of
 * {@link PixelAssertions} with a structural view of what is being rendered.
 */
public final class SceneDump {

    private SceneDump() {
    }

    /**
     * Produces a multi-line textual description of the given scene state.
     * Any of the arguments may be null; the corresponding section is
     * then omitted.
     */
    public static String dump(final ShapeCollection scene,
                              final LightingManager lighting,
                              final Camera camera,
                              final GlobalIllumination gi) {
        final StringBuilder sb = new StringBuilder();
        sb.append("== SceneDump ==\n");

        if (scene != null) {
            // Top-level shapes are counted by walking getShapes; the queued count is read
            // separately from the collection.
            int topLevel = 0;
            for (final AbstractShape ignored : scene.getShapes()) {
                topLevel++;
            }
            sb.append("shapes: ").append(topLevel).append(" top-level, ")
                    .append(scene.getQueuedShapeCount())
                    .append(" queued for rendering\n");
        }

        if (lighting != null) {
            sb.append("lights: ").append(lighting.getLights().size())
                    .append(" (ambient #").append(String.format("%06X", rgbOf(lighting.getAmbientLight())))
                    .append(")\n");
            int i = 0;
            for (final LightSource light : lighting.getLights()) {
                // Locale.ROOT keeps the decimal point as '.' whatever the default locale is; for
                // example, x = 1.26 prints as 1.3. %n ends the line with the platform separator,
                // unlike the '\n' used elsewhere.
                sb.append(String.format(Locale.ROOT,
                        "  [%d] pos=(%.1f, %.1f, %.1f) color=%06X intensity=%.1f%n",
                        i++, light.getPosition().x, light.getPosition().y,
                        light.getPosition().z, rgbOf(light.getColor()),
                        light.getIntensity()));
            }
        }

        if (camera != null) {
            sb.append("camera: ").append(Snapshot.poseString(camera)).append('\n');
        }

        if (gi != null) {
            sb.append("GI: ");
            // A stopped GI instance prints only "stopped", with no work-item count or convergence
            // state.
            if (!gi.isRunning()) {
                sb.append("stopped\n");
            } else {
                sb.append("running, ").append(gi.getWorkItemCount())
                        .append(" work items, ")
                        .append(gi.isConverged() ? "converged" : "converging")
                        .append('\n');
            }
        }

        return sb.toString();
    }

    private static int rgbOf(final Color color) {
        // Keeps only the low 8 bits of each channel, so no channel can spill into its neighbour;
        // for example, r=255, g=128, b=0 packs to 0xFF8000 and prints as FF8000.
        return ((color.r & 0xFF) << 16) | ((color.g & 0xFF) << 8) | (color.b & 0xFF);
    }

}
