package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * The plane of a {@link CSGPolygon}: the points p with {@code normal.dot(p) == distance}. The
 * normal points out of the solid, so "front" is outside and "back" is inside.
 */
class CSGPlane {

    /**
     * How far a point may lie off a plane and still count as on it, in world units.
     */
    private static final double EPSILON = 1e-5;

    private static final int COPLANAR = 0;
    private static final int FRONT = 1;
    private static final int BACK = 2;
    /**
     * A polygon with vertices on both sides; the bitwise or of {@link #FRONT} and {@link #BACK}.
     */
    private static final int SPANNING = 3;

    /**
     * Unit normal, pointing out of the solid.
     */
    final Point3D normal;

    /**
     * Signed distance of the plane from the origin along the normal.
     */
    final double distance;

    CSGPlane(final Point3D normal, final double distance) {
        this.normal = normal;
        this.distance = distance;
    }

    /**
     * The plane through three points of a face wound the engine's way, where
     * (b - a) x (c - a) points out of the solid.
     */
    static CSGPlane fromPoints(final Point3D a, final Point3D b, final Point3D c) {
        final Point3D normal = b.withSubtracted(a).cross(c.withSubtracted(a)).withNormalized();
        return new CSGPlane(normal, normal.dot(a));
    }

    /**
     * The same plane facing the other way.
     */
    CSGPlane flipped() {
        return new CSGPlane(normal.withNegated(), -distance);
    }

    /**
     * Sorts the polygon against this plane into one of the four lists. A polygon lying in the
     * plane goes to the coplanar list of the side its own normal faces; a polygon crossing the
     * plane is cut in two, one piece into each of {@code front} and {@code back}.
     */
    void splitPolygon(final CSGPolygon polygon,
                      final List<CSGPolygon> coplanarFront, final List<CSGPolygon> coplanarBack,
                      final List<CSGPolygon> front, final List<CSGPolygon> back) {
        final List<Vertex> vertices = polygon.vertices;
        final int count = vertices.size();
        final int[] sides = new int[count];
        int polygonSide = COPLANAR;
        for (int i = 0; i < count; i++) {
            final double offset = normal.dot(vertices.get(i).coordinate) - distance;
            final int side = offset < -EPSILON ? BACK : offset > EPSILON ? FRONT : COPLANAR;
            polygonSide |= side;
            sides[i] = side;
        }

        switch (polygonSide) {
            case COPLANAR:
                (normal.dot(polygon.plane.normal) > 0 ? coplanarFront : coplanarBack).add(polygon);
                break;
            case FRONT:
                front.add(polygon);
                break;
            case BACK:
                back.add(polygon);
                break;
            default:
                // Walk the edges; a vertex in the plane goes to both pieces, and an edge
                // crossing the plane adds the crossing point to both.
                final List<Vertex> frontVertices = new ArrayList<>();
                final List<Vertex> backVertices = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    final int j = (i + 1) % count;
                    final Vertex current = vertices.get(i);
                    if (sides[i] != BACK) frontVertices.add(current);
                    if (sides[i] != FRONT) backVertices.add(sides[i] != BACK ? current.clone() : current);
                    if ((sides[i] | sides[j]) == SPANNING) {
                        final Vertex next = vertices.get(j);
                        final double alpha = (distance - normal.dot(current.coordinate))
                                / normal.dot(next.coordinate.withSubtracted(current.coordinate));
                        final Vertex crossing = current.interpolate(next, alpha);
                        frontVertices.add(crossing);
                        backVertices.add(crossing.clone());
                    }
                }
                // Each piece keeps the plane and colour of the polygon it was cut from.
                if (frontVertices.size() >= 3) front.add(new CSGPolygon(frontVertices, polygon.plane, polygon.color));
                if (backVertices.size() >= 3) back.add(new CSGPolygon(backVertices, polygon.plane, polygon.color));
                break;
        }
    }
}
