package eu.obvevel.aukio.e3d.geometry;

/**
 * Axis-aligned box between two corner points.
 */
public class Box {

    public final Point3D p1;
    public final Point3D p2;

    public Box(final Point3D p1, final Point3D p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
