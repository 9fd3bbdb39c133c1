package eu.obvevel.aukio.e3d.examples.essentials;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Rectangle;
import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonRectangularBox;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonSphere;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.Grid2D;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.WireframeBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's 3D shapes side by side on a floor grid: a solid cube, a solid box, a solid
 * sphere, a wireframe box, a burst of lines and a ring of glowing points, each named by a text
 * canvas under it. Three coloured lights orbit the row; the solid shapes are shaded by them and
 * each light's marker moves with it.
 */
public class ShapeGalleryDemo {

    /**
     * Distance between the centres of neighbouring shapes along X.
     */
    private static final double SPACING = 220;

    /**
     * The floor grid lies here; negative Y is up, so the shapes stand above it.
     */
    private static final double FLOOR_Y = 70;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Shape Gallery");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.addFrameListener(
                buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera()));
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Builds the scene: the row of shapes with their names, the floor grid, a title and the three
     * lights with their markers.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager that gets the lights
     * @param camera   camera to place in front of the row, looking slightly down at it
     * @return the frame listener that moves the lights and their markers along their orbits
     */
    public static FrameListener buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, -250, -650, 0, -0.3, 0);
        lighting.setAmbientLight(new Color(30, 30, 30));

        // Slot i of 6 is centred at X = (i - 2.5) * SPACING: -550, -330, ..., 550.
        var cube = new SolidPolygonCube(Point3D.point(slotX(0), 0, 0), 60, Color.WHITE);
        addSolid(shapes, cube, 0, "cube");

        var box = new SolidPolygonRectangularBox(
                Point3D.point(slotX(1) - 70, -30, -40), Point3D.point(slotX(1) + 70, 60, 40), Color.WHITE);
        addSolid(shapes, box, 1, "box");

        var sphere = new SolidPolygonSphere(Point3D.point(slotX(2), 0, 0), 65, 24, Color.WHITE);
        addSolid(shapes, sphere, 2, "sphere");

        shapes.addShape(new WireframeBox(Point3D.point(slotX(3) - 60, -60, -60),
                Point3D.point(slotX(3) + 60, 60, 60), new LineAppearance(2, Color.CYAN)));
        addName(shapes, 3, "wireframe box");

        addLineBurst(shapes, slotX(4));
        addName(shapes, 4, "lines");

        addGlowingRing(shapes, slotX(5));
        addName(shapes, 5, "glowing points");

        // Grid2D lies in its local XY plane; pitch PI/2 turns that plane into the horizontal floor.
        shapes.addShape(new Grid2D(Transform.fromAngles(0, FLOOR_Y, 0, 0, Math.PI / 2, 0),
                new Rectangle(1600), 16, 16, new LineAppearance(1, new Color(60, 60, 60))));

        var title = new TextCanvas(new Transform(Point3D.point(0, -220, 0)).setScale(3),
                new TextPointer(1, 13), Color.WHITE, new Color(0, 0, 60));
        title.setText("Shape gallery");
        shapes.addShape(title);

        return addOrbitingLights(shapes, lighting);
    }

    private static double slotX(int slot) {
        return (slot - 2.5) * SPACING;
    }

    /**
     * Adds a solid shape with shading and back-face culling on, and its name under it.
     */
    private static void addSolid(ShapeCollection shapes,
                                 eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape solid,
                                 int slot, String name) {
        solid.setShadingEnabled(true);
        solid.setBackfaceCulling(true);
        shapes.addShape(solid);
        addName(shapes, slot, name);
    }

    /**
     * Puts the name on a see-through text canvas in front of the slot, just above the floor.
     */
    private static void addName(ShapeCollection shapes, int slot, String name) {
        var label = new TextCanvas(new Transform(Point3D.point(slotX(slot), FLOOR_Y - 20, -100)).setScale(1.5),
                new TextPointer(1, name.length()), Color.WHITE, new Color(0, 0, 0, 0));
        label.setText(name);
        shapes.addShape(label);
    }

    /**
     * Lines from a centre point to points spread over a sphere, each in its own hue.
     */
    private static void addLineBurst(ShapeCollection shapes, double centerX) {
        var center = Point3D.point(centerX, 0, 0);
        var count = 24;
        for (var i = 0; i < count; i++) {
            // Spread the ends evenly in height and turn each by the golden angle around Y.
            var y = 1 - 2.0 * (i + 0.5) / count;
            var ringRadius = Math.sqrt(1 - y * y);
            var azimuth = i * 2.399963;
            var end = Point3D.point(centerX + 70 * ringRadius * Math.cos(azimuth), 70 * y,
                    70 * ringRadius * Math.sin(azimuth));
            var hue = java.awt.Color.HSBtoRGB((float) i / count, 0.8f, 1f);
            shapes.addShape(new LineAppearance(2, new Color(hue >> 16 & 0xFF, hue >> 8 & 0xFF, hue & 0xFF))
                    .getLine(center, end));
        }
    }

    /**
     * A tilted ring of glowing points that run through the hues.
     */
    private static void addGlowingRing(ShapeCollection shapes, double centerX) {
        var count = 16;
        for (var i = 0; i < count; i++) {
            var angle = 2 * Math.PI * i / count;
            var hue = java.awt.Color.HSBtoRGB((float) i / count, 0.7f, 1f);
            shapes.addShape(new GlowingPoint(
                    Point3D.point(centerX + 60 * Math.cos(angle), 30 * Math.sin(angle), 60 * Math.sin(angle)),
                    25, new Color(hue >> 16 & 0xFF, hue >> 8 & 0xFF, hue & 0xFF)));
        }
    }

    // ---- Orbiting lights ----

    /**
     * One light, its marker and where on its orbit it is. The angle grows without wrapping.
     */
    private static final class OrbitingLight {
        final LightSource light;
        final LightSourceMarker marker;
        double angle;

        OrbitingLight(LightSource light, LightSourceMarker marker, double angle) {
            this.light = light;
            this.marker = marker;
            this.angle = angle;
        }
    }

    /**
     * Adds red, green and blue lights a third of a turn apart on one flat ellipse around the row,
     * above the shapes, and returns the listener that moves them.
     */
    private static FrameListener addOrbitingLights(ShapeCollection shapes, LightingManager lighting) {
        Color[] colors = {new Color(255, 80, 80), new Color(80, 255, 80), new Color(80, 80, 255)};
        List<OrbitingLight> lights = new ArrayList<>();
        for (var i = 0; i < colors.length; i++) {
            var light = new LightSource(new Point3D(), colors[i], 6.0);
            var marker = new LightSourceMarker(new Point3D(), colors[i]);
            lighting.addLight(light);
            shapes.addShape(marker);
            var orbitingLight = new OrbitingLight(light, marker, i * 2 * Math.PI / 3);
            place(orbitingLight);
            lights.add(orbitingLight);
        }

        return (viewPanel, millisecondsSinceLastFrame) -> {
            for (OrbitingLight orbitingLight : lights) {
                // 0.0005 rad per millisecond: one turn in about 12.6 seconds.
                orbitingLight.angle += 0.0005 * millisecondsSinceLastFrame;
                place(orbitingLight);
            }
            return true;
        };
    }

    /**
     * Puts the light and its marker at the light's orbit angle: an ellipse 700 wide and 180 deep
     * along X and Z, 120 above the shapes' centres.
     */
    private static void place(OrbitingLight orbitingLight) {
        var position = Point3D.point(700 * Math.cos(orbitingLight.angle), -120,
                180 * Math.sin(orbitingLight.angle));
        orbitingLight.light.setPosition(position);
        orbitingLight.marker.setTransform(Transform.fromAngles(position, 0, 0));
    }
}
