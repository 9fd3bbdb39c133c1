/*
 * Builds a demo scene of 1000 coloured square plates on a 10x10x10 grid and shows it in a window.
 * main places the camera, fills the root shape collection through buildScene and asks for a
 * repaint. buildScene walks the grid and gives each plate its own texture filled with one colour
 * from plateColor. addPlate then turns each plate into two textured triangles.
 */
package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

/**
 * A 10x10x10 grid of textured square plates whose colour follows their place: red grows along
 * X, green along Y, blue along Z.
 */
public class RGBCubeDemo {

    private static final int GRID = 10;
    private static final double SPACING = 60;
    private static final double PLATE_HALF_SIZE = 18;
    private static final int TEXTURE_SIZE = 32;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("RGB cube");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.getCamera().getTransform().set(-420, -360, -560, -0.6, -0.4, 0);
        buildScene(viewPanel.getRootShapeCollection());
        viewPanel.repaintDuringNextViewUpdate();
    }

    public static void buildScene(ShapeCollection shapes) {
        // Shifts the grid so it is centred on the origin: (10 - 1) * 60 / 2 = 270, so plate
        // centres run from -270 to 270 on each axis.
        double offset = (GRID - 1) * SPACING / 2;
        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                for (int z = 0; z < GRID; z++) {
                    Texture texture = new Texture(TEXTURE_SIZE, TEXTURE_SIZE, 2);
                    java.util.Arrays.fill(texture.primaryBitmap.pixels, plateColor(x, y, z).toInt());
                    addPlate(shapes, Point3D.point(x * SPACING - offset, y * SPACING - offset,
                            z * SPACING - offset), texture);
                }
            }
        }
    }

    /** The plate's colour: each channel from 0 at the first grid step to 255 at the last. */
    private static Color plateColor(int x, int y, int z) {
        // Multiplying before the integer division keeps the ends exact. For example, x = 4 gives 4
        // * 255 / 9 = 1020 / 9 = 113.
        return new Color(x * 255 / (GRID - 1), y * 255 / (GRID - 1), z * 255 / (GRID - 1));
    }

    /** A square in the XY plane, seen from both sides. */
    private static void addPlate(ShapeCollection shapes, Point3D center, Texture texture) {
        double s = PLATE_HALF_SIZE;
        Point3D p1 = Point3D.point(center.x - s, center.y - s, center.z);
        Point3D p2 = Point3D.point(center.x + s, center.y - s, center.z);
        Point3D p3 = Point3D.point(center.x + s, center.y + s, center.z);
        Point3D p4 = Point3D.point(center.x - s, center.y + s, center.z);
        // The two triangles share the p1–p3 diagonal. Texture coordinates are in texels, from 0 to
        // TEXTURE_SIZE, so the whole texture spans the plate.
        shapes.addShape(new TexturedTriangle(new Vertex(p1, new Point2D(0, 0)),
                new Vertex(p2, new Point2D(TEXTURE_SIZE, 0)),
                new Vertex(p3, new Point2D(TEXTURE_SIZE, TEXTURE_SIZE)), texture));
        shapes.addShape(new TexturedTriangle(new Vertex(p1, new Point2D(0, 0)),
                new Vertex(p3, new Point2D(TEXTURE_SIZE, TEXTURE_SIZE)),
                new Vertex(p4, new Point2D(0, TEXTURE_SIZE)), texture));
    }
}
