package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.geometry.Box;
import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.math.TransformStack;

/**
 * The camera's view volume, kept in camera space: a shape whose every point lies outside one of
 * its planes (near, left, right, top, bottom) cannot be seen and is skipped.
 */
public class Frustum {

    /** Half the view width and height per unit of depth. */
    private double tanHalfX, tanHalfY;
    private double near = 1.0;

    private final ThreadLocal<Point3D> scratch = ThreadLocal.withInitial(Point3D::new);

    /**
     * Sets the planes for a viewport of the given size. The projection scale is a third of the
     * width, so the view is 1.5 units wide per unit of depth on each side.
     *
     * @param camera the viewer; the planes are in its camera space, so its pose does not move
     *               them
     */
    public void update(final Camera camera, final int width, final int height) {
        final double projectionScale = width / 3.0;
        tanHalfX = (width / 2.0) / projectionScale;
        tanHalfY = (height / 2.0) / projectionScale;
    }

    /**
     * True when the box, taken through the transform stack into camera space, lies wholly
     * outside one plane.
     */
    public boolean isBoxOutside(final TransformStack transforms, final Box box) {
        int outsideNear = 0, outsideLeft = 0, outsideRight = 0, outsideTop = 0, outsideBottom = 0;
        final Point3D corner = scratch.get();
        for (int c = 0; c < 8; c++) {
            corner.x = (c & 1) != 0 ? box.p2.x : box.p1.x;
            corner.y = (c & 2) != 0 ? box.p2.y : box.p1.y;
            corner.z = (c & 4) != 0 ? box.p2.z : box.p1.z;
            transforms.transform(corner, corner);
            if (corner.z <= near) outsideNear++;
            if (corner.x < -tanHalfX * corner.z) outsideLeft++;
            if (corner.x > tanHalfX * corner.z) outsideRight++;
            if (corner.y < -tanHalfY * corner.z) outsideTop++;
            if (corner.y > tanHalfY * corner.z) outsideBottom++;
        }
        return outsideNear == 8 || outsideLeft == 8 || outsideRight == 8
                || outsideTop == 8 || outsideBottom == 8;
    }
}
