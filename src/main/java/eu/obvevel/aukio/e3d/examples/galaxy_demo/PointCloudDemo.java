/*
 * Builds a spiral galaxy of glowing points as one composite shape and turns it each frame. main
 * places the camera, builds the galaxy from a Random seeded with 1, so every run shows the same
 * galaxy, and adds it to the root collection. A frame listener adds elapsed time to an angle and
 * writes that angle into the galaxy's rotation.
 */
package eu.obvevel.aukio.e3d.examples.galaxy_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Quaternion;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

import java.util.Random;

/**
 * A spiral galaxy of 10,000 glowing points that slowly turns.
 */
public class PointCloudDemo {

    private static final int STARS = 10_000;
    private static final int ARMS = 3;
    private static final double RADIUS = 1500;
    /** Radians the galaxy turns per millisecond. */
    private static final double SPIN = 0.00005;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Point cloud galaxy");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.getCamera().getTransform().set(0, -1100, -1700, 0, -0.55, 0);

        var galaxy = buildGalaxy(new Random(1));
        viewPanel.getRootShapeCollection().addShape(galaxy);
        // A one-element array, so the lambda can change the angle that it captures.
        double[] angle = {0};
        viewPanel.addFrameListener((panel, milliseconds) -> {
            angle[0] += milliseconds * SPIN;
            galaxy.getTransform().getRotation().set(Quaternion.fromAngles(angle[0], 0, 0));
            // The rotation was changed in place, so the transform is told to drop its cache.
            galaxy.getTransform().invalidateCache();
            return true;
        });
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Stars along logarithmic spiral arms in the XZ plane, scattered more near the core, with a
     * white-yellow core fading to blue at the rim.
     */
    static AbstractCompositeShape buildGalaxy(Random random) {
        var galaxy = new AbstractCompositeShape();
        for (int i = 0; i < STARS; i++) {
            // Raising to the power 0.7 moves values outward: 0.5 becomes about 0.616.
            double t = Math.pow(random.nextDouble(), 0.7);
            double distance = t * RADIUS;
            // i % 3 gives arm offsets of 0, 120 and 240 degrees, and each arm winds one full turn
            // from core to rim.
            double armAngle = (i % ARMS) * 2 * Math.PI / ARMS + t * 2 * Math.PI;
            // Scatter is 100 at the core and 30 at the rim.
            double scatter = 30 + (1 - t) * 70;
            double x = Math.cos(armAngle) * distance + random.nextGaussian() * scatter;
            double z = Math.sin(armAngle) * distance + random.nextGaussian() * scatter;
            double y = random.nextGaussian() * (1 - t) * 60;
            // At t = 0 the colour is (255, 240, 200); at t = 1 it is (100, 140, 255).
            var color = new Color((int) (255 - 155 * t), (int) (240 - 100 * t), 200 + (int) (55 * t));
            galaxy.addShape(new GlowingPoint(Point3D.point(x, y, z), 12 + random.nextInt(14), color));
        }
        return galaxy;
    }
}
