/*
 * Builds a 16×16×16 grid of shaded solid cubes plus three colored lights that orbit the grid
 * center, and moves those lights on every frame. setup creates the cubes, the lights and a visible
 * marker for each light. setViewPanel then registers the lights and an ambient level with the
 * panel's lighting manager and attaches a frame listener. That listener advances each light's
 * angle by the elapsed time and moves both the light and its marker. setViewPanel registers only
 * lights that setup has already created, so setup must come first; teardown undoes both steps and
 * drops the panel and listener references.
 */
package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lit test — 4096 solid cubes with 3 orbiting lights + ambient.
 * Stress-tests per-cube lighting.
 */
public class LitSolidCubesTest implements BenchmarkTest {

    private static final int GRID_SIZE = 16;
    private static final double SPACING = 80.0;
    private static final double CUBE_SIZE = 25.0;
    private static final long RANDOM_SEED = 42L;

    /**
     * One Random per instance, seeded with 42.
     */
    private final Random random = new Random(RANDOM_SEED);
    private final List<SolidPolygonCube> cubes = new ArrayList<>();
    private final List<OrbitingLight> orbitingLights = new ArrayList<>();

    private FrameListener animator;
    private ViewPanel viewPanel;

    @Override
    public String getName() {
        return "Lit Solid Cubes";
    }

    @Override
    public void setup(ShapeCollection shapes) {
        // Reseeding here as well as at construction makes a second setup on the same instance draw
        // the same color sequence as the first.
        random.setSeed(RANDOM_SEED);

        // Create 3 orbiting lights with distinct colors
        Color[] lightColors = {
                new Color(255, 100, 100),   // red
                new Color(100, 255, 100),   // green
                new Color(100, 100, 255)    // blue
        };

        for (int i = 0; i < 3; i++) {
            // Spreads the three lights 120 degrees apart, at offsets 0, 2π/3 and 4π/3 radians.
            double angleOffset = i * (2.0 * Math.PI / 3.0);
            // Each light starts at the origin, and the animator sets its real position on the
            // first frame. Lights are not registered with any lighting manager here, only in
            // setViewPanel.
            LightSource light = new LightSource(
                    new Point3D(0, 0, 0), lightColors[i], 2.5);
            // The marker starts at the light's position and is moved with the light in
            // LightAnimator.
            var marker = new LightSourceMarker(light.getPosition(), lightColors[i]);
            shapes.addShape(marker);
            // Radius 600 equals the distance from the grid center to the outermost cube centers. A
            // speed of 0.002 rad per ms gives a full turn in about 3.1 seconds, and i picks the
            // orbit plane.
            orbitingLights.add(new OrbitingLight(light, marker, 600.0, 0.002, angleOffset, i));
        }

        // Centers the grid on the origin: (16 − 1) × 80 / 2 = 600, so centers run from −600 to
        // +600 in steps of 80.
        double offset = -((GRID_SIZE - 1) * SPACING) / 2.0;

        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                for (int z = 0; z < GRID_SIZE; z++) {
                    double px = offset + x * SPACING;
                    double py = offset + y * SPACING;
                    double pz = offset + z * SPACING;

                    // Brighter base colors so lighting has visible effect
                    Color color = new Color(
                            150 + random.nextInt(105),
                            150 + random.nextInt(105),
                            150 + random.nextInt(105));

                    // Each color channel drawn above is 150 + nextInt(105), which lies in
                    // 150..254.
                    SolidPolygonCube cube = new SolidPolygonCube(
                            new Point3D(px, py, pz), CUBE_SIZE, color);
                    cube.setShadingEnabled(true);
                    shapes.addShape(cube);
                    // The local list keeps its own reference to each cube, and teardown clears it
                    // together with the shape collection.
                    cubes.add(cube);
                }
            }
        }
    }

    @Override
    public void teardown(ShapeCollection shapes) {
        shapes.clear();
        cubes.clear();

        // Remove lights from viewPanel
        for (OrbitingLight ol : orbitingLights) {
            // The null check lets teardown run when no panel was ever set; the light list is still
            // cleared below.
            if (viewPanel != null) {
                viewPanel.getLightingManager().removeLight(ol.light);
            }
        }
        orbitingLights.clear();

        if (viewPanel != null && animator != null) {
            viewPanel.removeFrameListener(animator);
        }
        // Forgetting the panel and the listener lets a later setViewPanel start fresh.
        viewPanel = null;
        animator = null;
    }

    @Override
    public void setViewPanel(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        if (viewPanel != null) {
            LightingManager lm = viewPanel.getLightingManager();
            lm.setAmbientLight(new Color(15, 15, 20));  // Very dark ambient
            // Only lights already created by setup are in this list, so calling this before setup
            // registers none.
            for (OrbitingLight ol : orbitingLights) {
                lm.addLight(ol.light);
            }

            // A new listener is made for each panel, and teardown removes this exact instance.
            animator = new LightAnimator();
            viewPanel.addFrameListener(animator);
        }
    }

    /**
     * Per-light animation state: fixed orbit parameters plus a mutable angle in radians that the
     * animator advances on each frame; axisIndex selects the orbit plane in LightAnimator's
     * switch.
     */
    private static class OrbitingLight {
        final LightSource light;
        final LightSourceMarker marker;
        final double orbitRadius;
        final double speed;
        final int axisIndex;
        double angle;

        OrbitingLight(LightSource light, LightSourceMarker marker,
                      double orbitRadius, double speed, double angleOffset, int axisIndex) {
            this.light = light;
            this.marker = marker;
            this.orbitRadius = orbitRadius;
            this.speed = speed;
            this.angle = angleOffset;
            this.axisIndex = axisIndex;
        }
    }

    /**
     * Inner class, so it reads the enclosing test's orbitingLights list directly.
     */
    private class LightAnimator implements FrameListener {
        @Override
        public boolean onFrame(ViewPanel vp, int millisecondsSinceLastFrame) {
            for (OrbitingLight ol : orbitingLights) {
                // The angle grows by speed × elapsed milliseconds, which ties orbit rate to time
                // rather than to frame count: at 0.002 and 16 ms the step is 0.032 rad.
                ol.angle += ol.speed * millisecondsSinceLastFrame;
                double x, y, z;

                // Orbit in different planes based on axisIndex
                switch (ol.axisIndex) {
                    // The off-plane axis swings by 0.3 × radius, which is 180 for radius 600, at
                    // twice the orbit frequency, so the light bobs out of its main plane twice per
                    // turn.
                    case 0: // XZ plane (horizontal)
                        x = ol.orbitRadius * Math.cos(ol.angle);
                        y = ol.orbitRadius * 0.3 * Math.sin(ol.angle * 2.0);
                        z = ol.orbitRadius * Math.sin(ol.angle);
                        break;
                    case 1: // XY plane
                        x = ol.orbitRadius * Math.sin(ol.angle);
                        y = ol.orbitRadius * Math.cos(ol.angle);
                        z = ol.orbitRadius * 0.3 * Math.sin(ol.angle * 2.0);
                        break;
                    // Any axisIndex other than 0 or 1 lands here; setup only produces the value 2
                    // for this case.
                    default: // YZ plane
                        x = ol.orbitRadius * 0.3 * Math.sin(ol.angle * 2.0);
                        y = ol.orbitRadius * Math.sin(ol.angle);
                        z = ol.orbitRadius * Math.cos(ol.angle);
                        break;
                }

                // The light and its marker get the same point, so the marker shows where the light
                // is; the marker gets zero rotation angles.
                Point3D newPos = new Point3D(x, y, z);
                ol.light.setPosition(newPos);
                ol.marker.setTransform(Transform.fromAngles(newPos, 0, 0));
            }
            return true;
        }
    }
}
