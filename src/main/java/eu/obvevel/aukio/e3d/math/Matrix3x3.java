/*
 * Holds a 3x3 matrix in public fields named row then column; identity() sets only the diagonal,
 * and transform multiplies a point by the matrix.
 */
package eu.obvevel.aukio.e3d.math;

import eu.obvevel.aukio.e3d.geometry.Point3D;

public class Matrix3x3 {

    public double m00, m01, m02;
    public double m10, m11, m12;
    public double m20, m21, m22;

    public static Matrix3x3 identity() {
        final Matrix3x3 m = new Matrix3x3();

        m.m00 = 1.0;
        m.m11 = 1.0;
        m.m22 = 1.0;

        return m;
    }

    /**
     * All three products are computed into locals before any write, so in and out may be the same
     * point, as Transform.transform passes.
     */
    public void transform(Point3D in, Point3D out) {
        double x = m00 * in.x + m01 * in.y + m02 * in.z;
        double y = m10 * in.x + m11 * in.y + m12 * in.z;
        double z = m20 * in.x + m21 * in.y + m22 * in.z;

        out.x = x;
        out.y = y;
        out.z = z;
    }

}
