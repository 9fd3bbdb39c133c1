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
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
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
    private static final double SPACING = 180;

    /**
     * The floor grid lies here; negative Y is up, so the shapes stand above it.
     */
    private static final double FLOOR_Y = 70;

    /**
     * Camera pitch, negative to look down at the row; the text canvases tilt back by as much to
     * face the camera.
     */
    private static final double CAMERA_PITCH = -0.3;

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
        camera.getTransform().set(0, -180, -520, 0, CAMERA_PITCH, 0);
        lighting.setAmbientLight(new Color(40, 40, 40));

        // Slot i of 6 is centred at X = (i - 2.5) * SPACING: -450, -270, ..., 450.
        var cube = new SolidPolygonCube(Point3D.point(slotX(0), 0, 0), 60, Color.WHITE);
        addSolid(shapes, cube, 0, "cube");

        var box = new SolidPolygonRectangularBox(
                Point3D.point(slotX(1) - 70, -30, -40), Point3D.point(slotX(1) + 70, 60, 40), Color.WHITE);
        addSolid(shapes, box, 1, "box");

        var sphere = new SolidPolygonSphere(Point3D.point(slotX(2), 0, 0), 65, 24, Color.WHITE);
        addSolid(shapes, sphere, 2, "sphere");

        shapes.addShape(new WireframeBox(Point3D.point(slotX(3) - 60, -60, -60),
                Point3D.point(slotX(3) + 60, 60, 60), new LineAppearance(2, Color.CYAN)));
        addName(shapes, 3, "wireframe\n   box");

        addLineBurst(shapes, slotX(4));
        addName(shapes, 4, "lines");

        addGlowingRing(shapes, slotX(5));
        addName(shapes, 5, "glowing\npoints");

        // Grid2D lies in its local XY plane; pitch PI/2 turns that plane into the horizontal floor.
        shapes.addShape(new Grid2D(Transform.fromAngles(0, FLOOR_Y, 0, 0, Math.PI / 2, 0),
                new Rectangle(1400), 14, 14, new LineAppearance(1, new Color(60, 60, 60))));

        var title = new TextCanvas(Transform.fromAngles(Point3D.point(0, -200, 0), 0, -CAMERA_PITCH).setScale(3),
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
    private static void addSolid(ShapeCollection shapes, AbstractCompositeShape solid, int slot, String name) {
        solid.setShadingEnabled(true);
        solid.setBackfaceCulling(true);
        shapes.addShape(solid);
        addName(shapes, slot, name);
    }

    /**
     * Puts the name on a see-through text canvas in front of the slot, centred at floor height. A
     * name of two lines is as wide as its first line.
     */
    private static void addName(ShapeCollection shapes, int slot, String name) {
        var lines = name.split("\n");
        var label = new TextCanvas(
                Transform.fromAngles(Point3D.point(slotX(slot), FLOOR_Y, -130), 0, -CAMERA_PITCH).setScale(2),
                new TextPointer(lines.length, lines[0].length()), Color.WHITE, new Color(0, 0, 0, 0));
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
            shapes.addShape(new LineAppearance(2, hue((double) i / count, 0.8)).getLine(center, end));
        }
    }

    /**
     * A ring of glowing points, slightly tilted away from the camera, that run through the hues.
     */
    private static void addGlowingRing(ShapeCollection shapes, double centerX) {
        var count = 16;
        for (var i = 0; i < count; i++) {
            var angle = 2 * Math.PI * i / count;
            shapes.addShape(new GlowingPoint(
                    Point3D.point(centerX + 60 * Math.cos(angle), 60 * Math.sin(angle), 20 * Math.sin(angle)),
                    25, hue((double) i / count, 0.7)));
        }
    }

    /**
     * A fully bright colour of the given hue (0..1 round the colour wheel) and saturation.
     */
    private static Color hue(double hue, double saturation) {
        var rgb = java.awt.Color.HSBtoRGB((float) hue, (float) saturation, 1f);
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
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
            var light = new LightSource(new Point3D(), colors[i], 12.0);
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
     * Puts the light and its marker at the light's orbit angle: an ellipse reaching 650 along X
     * and 300 along Z, 200 above the shapes' centres.
     */
    private static void place(OrbitingLight orbitingLight) {
        var position = Point3D.point(650 * Math.cos(orbitingLight.angle), -200,
                300 * Math.sin(orbitingLight.angle));
        orbitingLight.light.setPosition(position);
        orbitingLight.marker.setTransform(Transform.fromAngles(position, 0, 0));
    }
}
