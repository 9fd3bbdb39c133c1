package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.gui.humaninput.WorldNavigationUserInputTracker;
import eu.obvevel.aukio.e3d.math.Quaternion;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.octree.Octree;
import eu.obvevel.aukio.e3d.renderer.octree.RayHit;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

import java.awt.event.KeyEvent;

/**
 * Volumetric octree demo: a few shapes of coloured voxels are stored in an {@link Octree} and
 * shown through the rasterizer as one solid polygon per visible voxel face.
 *
 * <p>Pressing R ray-traces the current view through the octree, lit by the scene's lights with
 * shadows, into a texture. The traced picture is hung in the scene as a quad over the lower
 * right quarter of the view it was traced from, so the two renderings can be compared; moving
 * the camera leaves it behind, and the next trace replaces it.</p>
 */
public class OctreeDemo extends WorldNavigationUserInputTracker {

    /**
     * The volume is 2^5 = 32 voxels along each axis.
     */
    private static final int DEPTH = 5;

    /**
     * Edge of one voxel in world units.
     */
    private static final double VOXEL_SIZE = 20;

    /**
     * World position of the volume's corner at voxel (0, 0, 0), so that the volume is centred
     * on the world origin.
     */
    private static final Point3D VOLUME_ORIGIN = Point3D.point(-320, -320, -320);

    /**
     * Distance from the camera at which the traced picture is hung.
     */
    private static final double PICTURE_DISTANCE = 10;

    private static final String PICTURE_GROUP = "traced";

    private final Octree octree = new Octree(DEPTH);

    private ViewPanel viewPanel;

    public static void main(String[] args) {
        new OctreeDemo().run();
    }

    private void run() {
        var viewFrame = new ViewFrame("Volumetric Octree");
        viewPanel = viewFrame.getViewPanel();

        fillVolume();
        viewPanel.getRootShapeCollection().addShape(createVoxelFaces());

        var light = new LightSource(Point3D.point(-250, -400, -300), Color.hex("FFF0D8"), 30.0);
        viewPanel.getLightingManager().addLight(light);
        viewPanel.getLightingManager().setAmbientLight(Color.hex("303030"));
        viewPanel.getRootShapeCollection().addShape(new LightSourceMarker(light.getPosition(), light.getColor()));

        viewPanel.getRootShapeCollection().addShape(createHelpPanel());

        viewPanel.getCamera().getTransform().set(0, -230, -480, 0, -0.45, 0);

        viewPanel.getKeyboardFocusStack().pushFocusOwner(this);
        viewPanel.repaintDuringNextViewUpdate();
    }

    @Override
    public boolean keyPressed(KeyEvent event, ViewPanel viewPanel) {
        if (event.getKeyCode() != KeyEvent.VK_R) {
            return super.keyPressed(event, viewPanel);
        }
        traceView();
        return true;
    }

    // ---- The volume ----

    /**
     * A green floor slab, a red sphere standing on it and a blue column beside the sphere.
     * Voxel Y grows downwards like world Y, so the floor is at the largest Y.
     */
    private void fillVolume() {
        final int size = octree.getSize();
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    final double dx = x + 0.5 - 12, dy = y + 0.5 - 18, dz = z + 0.5 - 14;
                    if (y >= size - 3) {
                        octree.setVoxel(x, y, z, Color.hex("4A8A3A"));
                    } else if (dx * dx + dy * dy + dz * dz < 8 * 8) {
                        octree.setVoxel(x, y, z, Color.hex("C83C32"));
                    } else if (x >= 22 && x < 27 && z >= 8 && z < 13 && y >= 8) {
                        octree.setVoxel(x, y, z, Color.hex("3C5AC8"));
                    }
                }
            }
        }
    }

    /**
     * One shaded polygon for each voxel face that borders an empty voxel.
     */
    private AbstractCompositeShape createVoxelFaces() {
        final var faces = new AbstractCompositeShape();
        final int size = octree.getSize();
        final int[][] normals = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    final Color color = octree.getVoxel(x, y, z);
                    if (color == null) {
                        continue;
                    }
                    for (final int[] n : normals) {
                        if (octree.getVoxel(x + n[0], y + n[1], z + n[2]) == null) {
                            final var face = new SolidPolygon(facePoints(x, y, z, n), color);
                            face.setShadingEnabled(true);
                            face.setBackfaceCulling(true);
                            faces.addShape(face);
                        }
                    }
                }
            }
        }
        return faces;
    }

    /**
     * Corners of a voxel face in world space, ordered so that (p1 - p0) x (p3 - p0) points
     * along the outward normal n.
     */
    private static Point3D[] facePoints(final int x, final int y, final int z, final int[] n) {
        // The face lies on the voxel's far side along a positive normal, on its near side
        // otherwise. Its edges run along the two other axes in cyclic order (y, z for a normal
        // along x; z, x for y; x, y for z), whose cross product is the positive axis; a negative
        // normal takes them the other way round.
        final int axis = n[0] != 0 ? 0 : n[1] != 0 ? 1 : 2;
        final boolean positive = n[axis] > 0;
        final Point3D corner = Point3D.point(
                x + Math.max(n[0], 0), y + Math.max(n[1], 0), z + Math.max(n[2], 0));
        final Point3D u = unit((axis + (positive ? 1 : 2)) % 3);
        final Point3D v = unit((axis + (positive ? 2 : 1)) % 3);
        final Point3D[] points = {
                corner, corner.withAdded(u), corner.withAdded(u).withAdded(v), corner.withAdded(v)};
        for (int i = 0; i < points.length; i++) {
            points[i] = points[i].withMultiplied(VOXEL_SIZE).withAdded(VOLUME_ORIGIN);
        }
        return points;
    }

    private static Point3D unit(final int axis) {
        return Point3D.point(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
    }

    /**
     * Names the keys, above the shapes and turned to face the starting camera.
     */
    private static TextCanvas createHelpPanel() {
        final String helpText = """
                VOLUMETRIC OCTREE

                R      - Ray-trace the current view
                Arrows - Move camera""";
        var location = Transform.fromAngles(-120, -300, -110, 0, 0.45, 0);
        var panel = new TextCanvas(location, new TextPointer(4, 36), Color.WHITE, Color.hex("000050C8"));
        panel.setText(helpText);
        return panel;
    }

    // ---- Ray tracing ----

    /**
     * Traces the current view at half the view's resolution and hangs the picture over the
     * lower right quarter of the view, replacing the previous one.
     */
    private void traceView() {
        final int width = Math.max(1, viewPanel.getWidth() / 2);
        final int height = Math.max(1, viewPanel.getHeight() / 2);
        // Screen x = x / z * projectionScale + centre, with projectionScale a third of the
        // view's width, so a third of this picture's width gives the same field of view.
        final double scale = width / 3.0;

        final Transform camera = viewPanel.getCamera().getTransform();
        final Point3D position = new Point3D(camera.getTranslation());
        final Quaternion rotation = camera.getRotation();
        // The camera rotation turns world into camera space; its inverse turns back.
        final var cameraToWorld = new Transform(position,
                new Quaternion(rotation.w, -rotation.x, -rotation.y, -rotation.z));
        final var cameraToWorldRotation = new Transform(Point3D.origin(), cameraToWorld.getRotation());

        final LightingManager lighting = viewPanel.getLightingManager();
        final Point3D origin = toVoxels(position);
        final var texture = new Texture(width, height, 1);
        final int[] pixels = texture.primaryBitmap.pixels;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final Point3D direction = cameraToWorldRotation.withTransformed(Point3D.point(
                        (x + 0.5 - width / 2.0) / scale, (y + 0.5 - height / 2.0) / scale, 1));
                final RayHit hit = octree.castRay(origin, direction);
                final Color color = hit == null ? viewPanel.backgroundColor : shade(hit, lighting);
                pixels[y * width + x] = 0xFF000000 | color.r << 16 | color.g << 8 | color.b;
            }
        }

        // Corners of the view's lower right quarter, at PICTURE_DISTANCE in front of the
        // camera: view x from the centre to the right edge is 0 to 1.5 times z, y from the
        // centre to the bottom is 0 to 1.5 * height / width times z.
        final double right = 1.5 * PICTURE_DISTANCE;
        final double bottom = 1.5 * height / width * PICTURE_DISTANCE;
        final Point3D topLeft = cameraToWorld.withTransformed(Point3D.point(0, 0, PICTURE_DISTANCE));
        final Point3D topRight = cameraToWorld.withTransformed(Point3D.point(right, 0, PICTURE_DISTANCE));
        final Point3D bottomRight = cameraToWorld.withTransformed(Point3D.point(right, bottom, PICTURE_DISTANCE));
        final Point3D bottomLeft = cameraToWorld.withTransformed(Point3D.point(0, bottom, PICTURE_DISTANCE));

        final var shapes = viewPanel.getRootShapeCollection();
        shapes.removeGroup(PICTURE_GROUP);
        shapes.addShape(new TexturedTriangle(
                new Vertex(topLeft, new Point2D(0, 0)),
                new Vertex(topRight, new Point2D(width, 0)),
                new Vertex(bottomRight, new Point2D(width, height)),
                texture), PICTURE_GROUP);
        shapes.addShape(new TexturedTriangle(
                new Vertex(topLeft, new Point2D(0, 0)),
                new Vertex(bottomRight, new Point2D(width, height)),
                new Vertex(bottomLeft, new Point2D(0, height)),
                texture), PICTURE_GROUP);
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * Colour of a hit voxel face: ambient light plus each light that reaches the face, fading
     * with the cosine of its angle and with distance. A light is shadowed when a ray from the
     * face towards it meets a voxel before the light.
     */
    private Color shade(final RayHit hit, final LightingManager lighting) {
        final Point3D point = hit.position.withMultiplied(VOXEL_SIZE).withAdded(VOLUME_ORIGIN);
        final Color ambient = lighting.getAmbientLight();
        double r = ambient.r, g = ambient.g, b = ambient.b;
        for (final LightSource light : lighting.getLights()) {
            final Point3D toLight = light.getPosition().withSubtracted(point);
            final double distance = toLight.getVectorLength();
            final double cosine = toLight.dot(hit.normal) / distance;
            if (cosine <= 0) {
                continue;
            }
            final RayHit blocker = octree.castRay(
                    hit.position.withAdded(hit.normal.withMultiplied(1e-3)), toLight);
            if (blocker != null && blocker.position.withMultiplied(VOXEL_SIZE).withAdded(VOLUME_ORIGIN)
                    .getDistanceTo(point) < distance) {
                continue;
            }
            final double part = cosine * light.getIntensity() / (1 + 0.0001 * distance * distance);
            r += light.getColor().r * part;
            g += light.getColor().g * part;
            b += light.getColor().b * part;
        }
        return new Color((int) (hit.color.r * Math.min(255, r) / 255),
                (int) (hit.color.g * Math.min(255, g) / 255), (int) (hit.color.b * Math.min(255, b) / 255));
    }

    private static Point3D toVoxels(final Point3D world) {
        return world.withSubtracted(VOLUME_ORIGIN).withMultiplied(1 / VOXEL_SIZE);
    }
}
