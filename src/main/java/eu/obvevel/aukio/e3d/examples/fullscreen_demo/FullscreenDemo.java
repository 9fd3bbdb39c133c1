package eu.obvevel.aukio.e3d.examples.fullscreen_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A warp starfield: glowing points stream towards the camera and past it; a star that has passed
 * the camera starts again far ahead of it. F11 (handled by {@link ViewFrame}) toggles borderless
 * fullscreen, as the hint in front of the camera says.
 */
public class FullscreenDemo {

    private static final int STARS = 1500;

    /** Stars are spread up to this far from the camera's line of sight. */
    private static final double SPREAD = 1500;

    /** No star comes closer than this to the camera's line of sight. */
    private static final double CLEARANCE = 100;

    /** Stars are spread this far ahead of the camera. */
    private static final double DEPTH = 5000;

    /** Warp speed in world units per millisecond. */
    private static final double SPEED = 2.5;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Fullscreen Demo");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.addFrameListener(buildScene(viewPanel.getRootShapeCollection(), viewPanel.getCamera()));
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the starfield and the hint.
     *
     * @param shapes root shape collection to draw into
     * @param camera camera looking along +Z, left where it is; stars start again ahead of wherever
     *               it is then
     * @return the frame listener that streams the stars past the camera
     */
    public static FrameListener buildScene(ShapeCollection shapes, Camera camera) {
        var random = new Random();
        List<GlowingPoint> stars = new ArrayList<>();
        for (int i = 0; i < STARS; i++) {
            var star = new GlowingPoint(new Point3D(), 10 + random.nextDouble() * 20, starColor(random));
            place(star, camera.getTransform().getTranslation(), random, random.nextDouble() * DEPTH);
            stars.add(star);
            shapes.addShape(star);
        }

        var hint = new TextCanvas(new Transform(Point3D.point(0, 120, 500)).setScale(2),
                new TextPointer(1, 30), new Color(220, 220, 255), new Color(0, 0, 40));
        hint.setText("  F11: borderless fullscreen  ");
        shapes.addShape(hint);

        return (viewPanel, millisecondsSinceLastFrame) -> {
            Point3D cameraLocation = camera.getTransform().getTranslation();
            double step = SPEED * millisecondsSinceLastFrame;
            for (GlowingPoint star : stars) {
                star.translate(0, 0, -step);
                // Behind the camera: start again at the far end, at a new place.
                if (star.vertices.get(0).coordinate.z < cameraLocation.z) {
                    place(star, cameraLocation, random, DEPTH);
                }
            }
            return true;
        };
    }

    /**
     * Puts the star at a random place beside the camera's line of sight, the given distance ahead
     * of the camera along +Z. Stars keep {@link #CLEARANCE} off the line of sight, so that none
     * flies into the camera and fills the view.
     */
    private static void place(GlowingPoint star, Point3D cameraLocation, Random random, double ahead) {
        // Spread evenly over a ring round the line of sight: the square root makes the density
        // the same at every distance from it.
        double radius = Math.sqrt(CLEARANCE * CLEARANCE
                + random.nextDouble() * (SPREAD * SPREAD - CLEARANCE * CLEARANCE));
        double angle = random.nextDouble() * 2 * Math.PI;
        Point3D location = star.vertices.get(0).coordinate;
        location.x = cameraLocation.x + radius * Math.cos(angle);
        location.y = cameraLocation.y + radius * Math.sin(angle);
        location.z = cameraLocation.z + ahead;
    }

    /**
     * Mostly white, some bluish and some yellowish.
     */
    private static Color starColor(Random random) {
        return switch (random.nextInt(4)) {
            case 0 -> new Color(170, 200, 255);
            case 1 -> new Color(255, 230, 170);
            default -> Color.WHITE;
        };
    }
}
