package eu.obvevel.aukio.e3d.examples.obj_loader_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.obj.ObjLoader;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.obj.ObjModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * This demo opens a window showing a bundled OBJ city model, lit by an ambient light and a point
 * "hero" light, with lightmapping and global illumination enabled.
 *
 * <p>At startup, the demo shows a {@code JOptionPane} asking which city to load — pass {@code
 * --city=1} or {@code --city=2} on the command line to skip the dialog.
 */
public class ObjLoaderDemo {

    private static final String RESOURCE_DIR = "/obj_loader_demo/";

    /**
     * Available city models. Paths are relative to {@link #RESOURCE_DIR}.
     */
    public enum City {
        /**
         * Hero light positions are world coordinates, used as given after the model is centred and
         * scaled. Both entries have sunlight false, so the sun branch is skipped for them.
         */
        CITY1("city1.obj", "City 1 — Rectangular buildings", Point3D.point(6153.49, -4284.76, 6092.80), false),
        CITY2("city2.obj", "City 2 — Hexangular buildings", Point3D.point(7956.75, -8196.67, -1866.19), false);

        final String resourceName;
        final String label;
        final Point3D heroLight;
        final boolean sunlight;

        City(final String resourceName, final String label, final Point3D heroLight, final boolean sunlight) {
            this.resourceName = resourceName;
            this.label = label;
            this.heroLight = heroLight;
            this.sunlight = sunlight;
        }

    }

    /**
     * Used by the short buildScene overloads and as the preselected option in the dialog.
     */
    private static final City DEFAULT_CITY = City.CITY2;

    // scale applied when inserting the model
    private static final double CITY_SCALE = 60.0;

    /**
     * Direction from the scene towards the camera eye.
     */
    private static final double VIEW_DIR_X = 0.7376;
    private static final double VIEW_DIR_Y = -0.2381;
    private static final double VIEW_DIR_Z = -0.6317;
    private static final double CAMERA_DISTANCE_FACTOR = 1.2;

    /**
     * Direction from the scene towards the sun light position.
     */
    private static final double SUN_DIR_X = 0.7827;
    private static final double SUN_DIR_Y = -0.5180;
    private static final double SUN_DIR_Z = -0.3362;

    /**
     * Sun distance as a multiple of the scene radius.
     */
    private static final double SUN_DISTANCE_FACTOR = 2.0;

    /**
     * Illumination factor applied to the sun source.
     */
    private static final double SUN_ILLUMINATION = 0.35;

    /**
     * Illumination factor for the hero light.
     */
    private static final double HERO_ILLUMINATION = 1.2;

    /**
     * Builds the OBJ demo scene content into the provided containers.
     *
     * @param shapes   the target shape collection that receives the model shape
     * @param lighting the lighting manager for scene lights
     * @param camera   the camera for the scene
     */
    public static void buildScene(final ShapeCollection shapes, final LightingManager lighting, final Camera camera) {
        buildScene(shapes, lighting, camera, DEFAULT_CITY);
    }

    public static void buildScene(final ShapeCollection shapes, final LightingManager lighting, final Camera camera,
                                  final City city) {
        buildScene(shapes, lighting, camera, city, false);
    }

    /**
     * @param lightmapping whether to enable lightmapping on the loaded model.
     */
    public static void buildScene(final ShapeCollection shapes, final LightingManager lighting, final Camera camera,
                                  final City city, final boolean lightmapping) {
        ObjModel model;
        try {
            model = loadCity(city);
        } catch (final IOException e) {
            // The buildScene overloads declare no checked exceptions, so a load failure surfaces
            // unchecked.
            throw new IllegalStateException("cannot load bundled city model", e);
        }

        // Read the model's bounding box in source units.
        final List<SolidPolygon> polygons = model.extractSolidPolygons();
        // Sentinels, so the first vertex replaces them. With no vertices the centre becomes 0 and
        // the radius becomes infinite.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (final var polygon : polygons) {
            for (final var vertex : polygon.vertices) {
                final Point3D c = vertex.coordinate;
                minX = Math.min(minX, c.x);
                maxX = Math.max(maxX, c.x);
                minY = Math.min(minY, c.y);
                maxY = Math.max(maxY, c.y);
                minZ = Math.min(minZ, c.z);
                maxZ = Math.max(maxZ, c.z);
            }
        }
        final double centerX = (minX + maxX) / 2.0;
        final double centerY = (minY + maxY) / 2.0;
        final double centerZ = (minZ + maxZ) / 2.0;

        // Bake scale, offset by the bounding box center and a PI rotation directly into the
        // vertices; the model transform is then reset to identity.
        final Transform bake = Transform.fromAngles(-CITY_SCALE * centerX, CITY_SCALE * centerY,
                CITY_SCALE * centerZ, 0, Math.PI, 0);
        bake.setScale(CITY_SCALE);
        for (final var polygon : polygons) {
            for (final var vertex : polygon.vertices) {
                bake.transform(vertex.coordinate);
            }
        }
        // The vertices now carry the scale, offset and rotation. Any non-identity model transform
        // would be applied on top of them.
        model.setTransform(new Transform());

        model.setShadingEnabled(true);

        shapes.addShape(model);

        // Camera as direction scaled by a distance derived from the scaled model footprint.
        final double halfW = CITY_SCALE * (maxX - minX) / 2.0;
        final double halfH = CITY_SCALE * (maxY - minY) / 2.0;
        final double halfD = CITY_SCALE * (maxZ - minZ) / 2.0;
        // Half-diagonal of the scaled box. For example, source extents of 100 on every axis give
        // halves of 3000 and a radius of about 5196.
        final double radius = Math.sqrt(halfW * halfW + halfH * halfH + halfD * halfD);

        if (lightmapping) {
            // One texel per radius/80 units, so lightmap resolution follows model size rather than
            // being fixed.
            model.setLightmapUnitsPerTexel(radius / 80.0);
            model.setLightmappingEnabled(true);
        }

        // Lighting: ambient light, an optional sun and a hero point light.
        lighting.setAmbientLight(Color.hex("707070"));

        if (city.sunlight) {
            final double sunDist = radius * SUN_DISTANCE_FACTOR;
            // The intensity factor grows with the square of the distance, 1 + 0.0001·d². At d =
            // 1000 that is 101 times SUN_ILLUMINATION.
            final double sunIntensity = SUN_ILLUMINATION * (1.0 + 0.0001 * sunDist * sunDist);
            lighting.addLight(new LightSource(Point3D.point(sunDist * SUN_DIR_X, sunDist * SUN_DIR_Y, sunDist * SUN_DIR_Z), Color.hex("FFF0D8"), sunIntensity));
        }

        final Point3D hero = city.heroLight;
        // Distance from the origin, where the baked model is centred. For CITY1 this is about
        // 9661, which gives an intensity near 1.2 × 9335.
        final double heroDist = Math.sqrt(hero.x * hero.x + hero.y * hero.y + hero.z * hero.z);
        final double heroIntensity = HERO_ILLUMINATION * (1.0 + 0.0001 * heroDist * heroDist);
        final Color heroColor = Color.hex("FFE8C8");
        lighting.addLight(new LightSource(hero, heroColor, heroIntensity));

        // Visible marker at the hero light position.
        final var heroMarker = new LightSourceMarker(hero, heroColor);
        // The marker scales with the scene so it keeps the same proportion across cities.
        heroMarker.getTransform().setScale(radius / 300.0);
        shapes.addShape(heroMarker);

        final double cameraDist = radius * CAMERA_DISTANCE_FACTOR;
        // These formulas rely on VIEW_DIR being of unit length; the squares sum to about 0.9998.
        // The camera sits cameraDist along that direction, and asin needs |VIEW_DIR_Y| ≤ 1.
        final double yaw = Math.atan2(VIEW_DIR_X, -VIEW_DIR_Z);
        final double pitch = Math.asin(VIEW_DIR_Y);
        camera.getTransform().set(cameraDist * VIEW_DIR_X, cameraDist * VIEW_DIR_Y, cameraDist * VIEW_DIR_Z, yaw, pitch, 0.0);
    }

    private static ObjModel loadCity(final City city) throws IOException {
        // getResourceAsStream returns null for a missing resource, so null is checked explicitly.
        // Try-with-resources closes the main OBJ stream.
        try (final var objStream = resource(city.resourceName)) {
            if (objStream == null) {
                throw new IOException("missing resource " + RESOURCE_DIR + city.resourceName);
            }
            // Referenced files, such as materials, are resolved next to the OBJ. A lookup that
            // throws is handed to the loader as null.
            return ObjLoader.load(objStream, city.resourceName, name -> {
                try {
                    return resource(name);
                } catch (final IOException e) {
                    return null;
                }
            });
        }
    }

    private static InputStream resource(final String name) throws IOException {
        return ObjLoaderDemo.class.getResourceAsStream(RESOURCE_DIR + name);
    }

    /**
     * The first recognised --city argument wins. Null and unknown arguments are ignored, and
     * without a match the dialog is shown.
     */
    private static City chooseCity(final String[] args) {
        if (args != null) {
            for (final String arg : args) {
                if (arg == null) {
                    continue;
                }
                switch (arg) {
                    case "--city=1":
                        return City.CITY1;
                    case "--city=2":
                        return City.CITY2;
                }
            }
        }

        final City[] values = City.values();
        final String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = values[i].label;
        }
        final int choice = JOptionPane.showOptionDialog(null, "Which city should the OBJ loader demo load?",
                "OBJ loader demo", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, labels,
                labels[DEFAULT_CITY.ordinal()]);
        // Closing the dialog returns a negative choice, which yields null and makes main exit
        // without opening a window.
        if (choice < 0 || choice >= values.length) {
            return null;
        }
        return values[choice];
    }

    public static void main(final String[] args) {
        final City city = chooseCity(args);
        if (city == null) {
            return;
        }

        final ViewFrame viewFrame = new ViewFrame("OBJ loader demo — 3D Synthezier " + city.label);

        // Lightmapping is on here, whereas the shorter overloads leave it off.
        buildScene(viewFrame.getViewPanel().getRootShapeCollection(), viewFrame.getViewPanel().getLightingManager(), viewFrame.getViewPanel().getCamera(), city,
                true);

        viewFrame.getViewPanel().enableGlobalIllumination(4);

        viewFrame.getViewPanel().repaintDuringNextViewUpdate();
    }


}
