package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg;

import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A convex planar face of a {@link CSGSolid}: its vertices in the engine's winding, its plane
 * and the colour it came with. Each vertex carries the face normal, so that {@link Vertex#flip()}
 * keeps it pointing the way the face does.
 */
class CSGPolygon {

    /**
     * Vertices of the face. No vertex object is shared with another polygon, because
     * {@link #flip()} changes them.
     */
    final List<Vertex> vertices;

    CSGPlane plane;

    final Color color;

    CSGPolygon(final List<Vertex> vertices, final CSGPlane plane, final Color color) {
        this.vertices = vertices;
        this.plane = plane;
        this.color = color;
    }

    /**
     * Copy whose vertices can be flipped without touching this polygon.
     */
    @Override
    public CSGPolygon clone() {
        final List<Vertex> copies = new ArrayList<>(vertices.size());
        for (final Vertex vertex : vertices) copies.add(vertex.clone());
        return new CSGPolygon(copies, plane, color);
    }

    /**
     * Turns the face around: reverses the winding, the vertex normals and the plane.
     */
    void flip() {
        Collections.reverse(vertices);
        for (final Vertex vertex : vertices) vertex.flip();
        plane = plane.flipped();
    }
}
