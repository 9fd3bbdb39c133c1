package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Digits falling through 3D space like rain. Those that fall below the floor start again at the
 * top, at a new place, as a new digit.
 */
public class RainingNumbersDemo {

    private static final int DROPS = 300;
    private static final double AREA = 1200;
    private static final double TOP = -800;
    private static final double FLOOR = 800;
    /** Digits are drawn this many times the size of a text canvas cell. */
    private static final double DIGIT_SCALE = 5;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Raining numbers");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.addFrameListener(buildScene(viewPanel.getRootShapeCollection(), viewPanel.getCamera()));
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the drops, spread between the top and the floor.
     *
     * @param shapes root shape collection to draw into
     * @param camera camera to place in front of the rain
     * @return the frame listener that lets the drops fall
     */
    public static FrameListener buildScene(ShapeCollection shapes, Camera camera) {
        camera.getTransform().set(0, 0, -1000, 0, 0, 0);

        var random = new Random();
        List<TextCanvas> drops = new ArrayList<>();
        List<Double> speeds = new ArrayList<>();
        for (int i = 0; i < DROPS; i++) {
            var drop = new TextCanvas(new Transform(new Point3D()), new TextPointer(1, 1),
                    new Color(80, 255, 120), new Color(0, 0, 0, 0));
            drop.getTransform().setScale(DIGIT_SCALE);
            place(drop, random, TOP + random.nextDouble() * (FLOOR - TOP));
            drops.add(drop);
            speeds.add(0.2 + random.nextDouble() * 0.5);
            shapes.addShape(drop);
        }
        return (panel, milliseconds) -> {
            for (int i = 0; i < drops.size(); i++) {
                var drop = drops.get(i);
                drop.translate(0, speeds.get(i) * milliseconds, 0);
                if (drop.getTransform().getTranslation().y > FLOOR) {
                    place(drop, random, TOP);
                }
            }
            return true;
        };
    }

    /** Puts the drop at a random place at the given height, showing a random digit. */
    private static void place(TextCanvas drop, Random random, double y) {
        drop.getTransform().setTranslation(Point3D.point((random.nextDouble() - 0.5) * AREA, y,
                (random.nextDouble() - 0.5) * AREA));
        drop.putChar(0, 0, (char) ('0' + random.nextInt(10)));
    }
}
