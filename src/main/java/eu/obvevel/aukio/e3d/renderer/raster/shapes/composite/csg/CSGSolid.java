package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed solid as a set of faces, for constructive solid geometry: union, subtraction and
 * intersection through BSP trees ({@link CSGNode}). A solid is read from a composite of
 * {@link SolidPolygon}s such as a cube, box or sphere, and turned back into one.
 * The operations leave their operands unchanged.
 * <pre>
 * CSGSolid cube = CSGSolid.fromCompositeShape(new SolidPolygonCube(point(0, 0, 0), 50, Color.RED));
 * CSGSolid ball = CSGSolid.fromCompositeShape(new SolidPolygonSphere(point(0, 0, 0), 65, 24, Color.BLUE));
 * shapes.addShape(cube.subtract(ball).toCompositeShape());
 * </pre>
 */
public class CSGSolid {

    private final List<CSGPolygon> polygons;

    private CSGSolid(final List<CSGPolygon> polygons) {
        this.polygons = polygons;
    }

    /**
     * Reads the {@link SolidPolygon} faces of a closed shape, each with its colour, in the shape's
     * own coordinates (its transform is not applied). Faces must be convex, planar and wound
     * the engine's way, so that they face out of the solid.
     */
    public static CSGSolid fromCompositeShape(final AbstractCompositeShape shape) {
        final List<CSGPolygon> polygons = new ArrayList<>();
        for (final SubShape subShape : shape.getSubShapesRegistry()) {
            if (!(subShape.getShape() instanceof SolidPolygon)) continue;
            final SolidPolygon face = (SolidPolygon) subShape.getShape();
            final List<Vertex> vertices = new ArrayList<>(face.vertices.size());
            for (final Vertex vertex : face.vertices) vertices.add(new Vertex(new Point3D(vertex.coordinate)));
            final CSGPlane plane = CSGPlane.fromPoints(vertices.get(0).coordinate,
                    vertices.get(1).coordinate, vertices.get(2).coordinate);
            for (final Vertex vertex : vertices) vertex.normal = plane.normal;
            polygons.add(new CSGPolygon(vertices, plane, face.getColor()));
        }
        return new CSGSolid(polygons);
    }

    /**
     * The space taken by this solid or the other.
     */
    public CSGSolid union(final CSGSolid other) {
        final CSGNode a = new CSGNode(copyPolygons());
        final CSGNode b = new CSGNode(other.copyPolygons());
        a.clipTo(b);
        b.clipTo(a);
        // Faces of b lying in a face of a, facing the same way, would otherwise stay twice.
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        return new CSGSolid(a.allPolygons());
    }

    /**
     * The space taken by this solid and not by the other.
     */
    public CSGSolid subtract(final CSGSolid other) {
        final CSGNode a = new CSGNode(copyPolygons());
        final CSGNode b = new CSGNode(other.copyPolygons());
        // A minus B is the complement of (the complement of A) union B.
        a.invert();
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        a.invert();
        return new CSGSolid(a.allPolygons());
    }

    /**
     * The space taken by both this solid and the other.
     */
    public CSGSolid intersect(final CSGSolid other) {
        final CSGNode a = new CSGNode(copyPolygons());
        final CSGNode b = new CSGNode(other.copyPolygons());
        // A and B is the complement of (the complement of A) union (the complement of B).
        a.invert();
        b.clipTo(a);
        b.invert();
        a.clipTo(b);
        b.clipTo(a);
        a.build(b.allPolygons());
        a.invert();
        return new CSGSolid(a.allPolygons());
    }

    /**
     * A new composite with one {@link SolidPolygon} per face, in the colour that face came with.
     * As on the cube, shading and backface culling are switched on by the caller.
     */
    public AbstractCompositeShape toCompositeShape() {
        final AbstractCompositeShape shape = new AbstractCompositeShape();
        for (final CSGPolygon polygon : polygons) {
            final Point3D[] points = new Point3D[polygon.vertices.size()];
            for (int i = 0; i < points.length; i++) points[i] = polygon.vertices.get(i).coordinate;
            shape.addShape(new SolidPolygon(points, polygon.color));
        }
        return shape;
    }

    private List<CSGPolygon> copyPolygons() {
        final List<CSGPolygon> copies = new ArrayList<>(polygons.size());
        for (final CSGPolygon polygon : polygons) copies.add(polygon.clone());
        return copies;
    }
}
