package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

/**
 * A simple cube where each face has a texture mapped onto it.
 * Uses two textured triangles per face.
 * 
 * <pre>
 *          6-------7
 *         /|      /|
 *        2-------3 |
 *        | 5-----|-8
 *        |/      |/
 *        1-------4
 * </pre>
 */
public class TexturedCube extends AbstractCompositeShape {

    /**
     * size is half the edge length, since the corners sit at center ± size; size 25 gives a
     * 50-unit cube.
     */
    public TexturedCube(Point3D center, double size, Texture texture) {
        super();

        // Vertex definitions
        Point3D p1 = new Point3D(center.x - size, center.y - size, center.z - size);
        // p1 is the minimum corner and p7 the maximum; the other six corners mix their
        // coordinates.
        Point3D p7 = new Point3D(center.x + size, center.y + size, center.z + size);
        Point3D p2 = new Point3D(p7.x, p1.y, p1.z);
        Point3D p3 = new Point3D(p7.x, p1.y, p7.z);
        Point3D p4 = new Point3D(p1.x, p1.y, p7.z);
        Point3D p5 = new Point3D(p1.x, p7.y, p1.z);
        Point3D p6 = new Point3D(p7.x, p7.y, p1.z);
        Point3D p8 = new Point3D(p1.x, p7.y, p7.z);

        // UV coordinates in texture pixels, spanning 0 to 64
        Point2D t00 = new Point2D(0, 0);
        // These UVs assume a 64-pixel texture; TexturedCubesTest generates textures of size 64.
        Point2D t10 = new Point2D(64, 0);
        Point2D t01 = new Point2D(0, 64);
        Point2D t11 = new Point2D(64, 64);

        // Front face: p1, p2, p3, p4
        addTexturedFace(p1, p2, p3, p4, t00, t10, t11, t01, texture);

        // Back face: p5, p6, p7, p8
        addTexturedFace(p5, p8, p7, p6, t00, t01, t11, t10, texture);

        // Left face: p1, p5, p6, p2
        addTexturedFace(p1, p5, p6, p2, t00, t01, t11, t10, texture);

        // Right face: p3, p7, p8, p4
        addTexturedFace(p3, p7, p8, p4, t00, t10, t11, t01, texture);

        // Bottom face: p1, p4, p8, p5
        addTexturedFace(p1, p4, p8, p5, t00, t10, t11, t01, texture);

        // Top face: p2, p6, p7, p3
        addTexturedFace(p2, p6, p7, p3, t00, t01, t11, t10, texture);

        // Culling is set on the composite as well as on each triangle.
        setBackfaceCulling(true);
    }

    /**
     * Splits the quad p1-p2-p3-p4 along the diagonal p1-p3, with t1..t4 paired to p1..p4. Corner
     * order sets the winding that backface culling tests, so reordering a face's corners changes
     * which side gets culled.
     */
    private void addTexturedFace(Point3D p1, Point3D p2, Point3D p3, Point3D p4,
            Point2D t1, Point2D t2, Point2D t3, Point2D t4, Texture texture) {

        // Triangle 1: p1, p2, p3
        TexturedTriangle tri1 = new TexturedTriangle(
                new Vertex(p1, t1),
                new Vertex(p2, t2),
                new Vertex(p3, t3),
                texture);
        tri1.setBackfaceCulling(true);

        // Triangle 2: p1, p3, p4
        TexturedTriangle tri2 = new TexturedTriangle(
                new Vertex(p1, t1),
                new Vertex(p3, t3),
                new Vertex(p4, t4),
                texture);
        tri2.setBackfaceCulling(true);

        // Both halves keep the quad's winding order, so both are culled or shown together.
        addShape(tri1);
        addShape(tri2);
    }
}
