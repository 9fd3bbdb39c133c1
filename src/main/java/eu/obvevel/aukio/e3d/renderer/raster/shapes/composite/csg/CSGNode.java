package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.csg;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a BSP tree over the faces of a solid. The node's plane is the plane of its first
 * face; faces in that plane stay in the node, faces (or their pieces) in front of it go to the
 * front subtree and those behind it to the back subtree. A point is inside the solid when it
 * ends up behind a leaf plane.
 */
class CSGNode {

    private CSGPlane plane;
    private CSGNode front;
    private CSGNode back;
    private final List<CSGPolygon> polygons = new ArrayList<>();

    /**
     * Builds a tree over the given faces; the faces themselves go into the tree, not copies.
     */
    CSGNode(final List<CSGPolygon> polygons) {
        build(polygons);
    }

    /**
     * Turns the solid inside out: every face, plane and subtree is flipped and the front and back
     * subtrees swap places.
     */
    void invert() {
        for (final CSGPolygon polygon : polygons) polygon.flip();
        plane = plane == null ? null : plane.flipped();
        if (front != null) front.invert();
        if (back != null) back.invert();
        final CSGNode swap = front;
        front = back;
        back = swap;
    }

    /**
     * Returns the parts of the given faces that lie outside this node's solid. Faces in a plane of
     * the tree count as outside when they face the same way as that plane.
     */
    List<CSGPolygon> clipPolygons(final List<CSGPolygon> input) {
        if (plane == null) return new ArrayList<>(input);
        List<CSGPolygon> inFront = new ArrayList<>();
        List<CSGPolygon> behind = new ArrayList<>();
        for (final CSGPolygon polygon : input) plane.splitPolygon(polygon, inFront, behind, inFront, behind);
        if (front != null) inFront = front.clipPolygons(inFront);
        // Behind a leaf plane is inside: those pieces are dropped.
        behind = back != null ? back.clipPolygons(behind) : new ArrayList<>();
        inFront.addAll(behind);
        return inFront;
    }

    /**
     * Removes from this tree every face part that lies inside the other tree's solid.
     */
    void clipTo(final CSGNode other) {
        final List<CSGPolygon> kept = other.clipPolygons(polygons);
        polygons.clear();
        polygons.addAll(kept);
        if (front != null) front.clipTo(other);
        if (back != null) back.clipTo(other);
    }

    /**
     * All faces held in this tree.
     */
    List<CSGPolygon> allPolygons() {
        final List<CSGPolygon> result = new ArrayList<>(polygons);
        if (front != null) result.addAll(front.allPolygons());
        if (back != null) result.addAll(back.allPolygons());
        return result;
    }

    /**
     * Adds faces to the tree, splitting them by the planes on their way down.
     */
    void build(final List<CSGPolygon> input) {
        if (input.isEmpty()) return;
        if (plane == null) plane = input.get(0).plane;
        final List<CSGPolygon> inFront = new ArrayList<>();
        final List<CSGPolygon> behind = new ArrayList<>();
        for (final CSGPolygon polygon : input) plane.splitPolygon(polygon, polygons, polygons, inFront, behind);
        if (!inFront.isEmpty()) {
            if (front == null) front = new CSGNode(inFront);
            else front.build(inFront);
        }
        if (!behind.isEmpty()) {
            if (back == null) back = new CSGNode(behind);
            else back.build(behind);
        }
    }
}
