/*
 * Advances the shape gallery demo by one 500 ms frame. The test then checks that each of the three
 * lights moved more than 50 units and that the marker at the same index sits exactly at its
 * light's new position.
 */
package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShapeGalleryDemoTest {

    @Test
    void eachFrameMovesTheLightsAndTheirMarkersAlong() {
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        final FrameListener orbit = ShapeGalleryDemo.buildScene(shapes, lighting, new Camera());
        final List<Point3D> before = new ArrayList<>();
        // The positions are copied, so the comparison after the frame still sees the old values
        // even if the frame moves the same Point3D objects.
        for (final LightSource light : lighting.getLights()) before.add(new Point3D(light.getPosition()));

        assertTrue(orbit.onFrame(null, 500));

        final List<Point3D> markers = new ArrayList<>();
        // Markers are gathered in scene order and compared with the lights by index, so the scene
        // must add them in the same order as the lighting manager lists the lights.
        shapes.getShapes().stream().filter(shape -> shape instanceof LightSourceMarker)
                .forEach(marker -> markers.add(((LightSourceMarker) marker).getTransform().getTranslation()));
        assertEquals(3, markers.size());
        for (int i = 0; i < 3; i++) {
            final Point3D position = lighting.getLights().get(i).getPosition();
            assertTrue(position.getDistanceTo(before.get(i)) > 50, "light " + i + " did not move");
            // The 1e-9 tolerance means a marker must follow its light within this same frame, not
            // a frame later.
            assertEquals(0, position.getDistanceTo(markers.get(i)), 1e-9, "marker " + i + " left behind");
        }
    }
}
