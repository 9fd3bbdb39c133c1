package eu.obvevel.aukio.e3d.math;

import eu.obvevel.aukio.e3d.geometry.Point3D;

/**
 * Represents a stack of transforms that can
 * be applied to a point in 3D space one by one.
 */
public class TransformStack {

    /**
     * Pushing more than this many levels writes past the arrays and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_DEPTH = 100;

    /**
     * Rotation matrices, each uses 9 values, one matrix per
     * transform.
     */
    private final double[] rotations = new double[MAX_DEPTH * 9];

    /**
     * Translation vectors, each uses 3 values,
     * one vector per transform.
     */
    private final double[] translations = new double[MAX_DEPTH * 3];

    private int transformsCount = 0;

    public TransformStack() {
    }

    /**
     * Creates a copy of another TransformStack.
     *
     * @param source the stack to copy from
     */
    public TransformStack(TransformStack source) {
        // The field arrays are already allocated when this runs, so loadFrom only copies into
        // them.
        loadFrom(source);
    }

    /**
     * Reset this stack to match &quot;source&quot; without allocating a new instance.
     * Copies only the used part of the transform arrays.
     *
     * @param source the stack to copy from
     */
    public void loadFrom(final TransformStack source) {
        this.transformsCount = source.transformsCount;
        // Entries above transformsCount may hold stale data. They are never read, since every read
        // is bounded by the count.
        System.arraycopy(source.rotations, 0, rotations, 0, transformsCount * 9);
        System.arraycopy(source.translations, 0, translations, 0, transformsCount * 3);
    }

    /**
     * Transform should be applied to point before geometrical objects
     * following it are processed.
     *
     * @param transform the transform to push onto the stack
     */
    public void addTransform(final Transform transform) {
        // Each level stores the full composition of itself and all levels below it. Transforming
        // therefore reads only the top entry, and dropping a level restores the parent because its
        // entry is never overwritten.
        final int i = this.transformsCount;
        final int r = i * 9;
        final int v = i * 3;

        final Matrix3x3 rm = transform.getRotationMatrix();
        final double s = transform.getScale();
        final Point3D t = transform.getTranslation();

        if (i == 0) {
            // First level: scaled rotation matrix, translation direct
            rotations[r] = s * rm.m00; rotations[r + 1] = s * rm.m01; rotations[r + 2] = s * rm.m02;
            rotations[r + 3] = s * rm.m10; rotations[r + 4] = s * rm.m11; rotations[r + 5] = s * rm.m12;
            rotations[r + 6] = s * rm.m20; rotations[r + 7] = s * rm.m21; rotations[r + 8] = s * rm.m22;
            translations[v] = t.x; translations[v + 1] = t.y; translations[v + 2] = t.z;
        } else {
            // Compose: newR = s * (prevR * Rm) — scale goes into rotation matrix entries
            final int pr = r - 9;
            final int pv = v - 3;
            final double a00 = rotations[pr], a01 = rotations[pr + 1], a02 = rotations[pr + 2];
            final double a10 = rotations[pr + 3], a11 = rotations[pr + 4], a12 = rotations[pr + 5];
            final double a20 = rotations[pr + 6], a21 = rotations[pr + 7], a22 = rotations[pr + 8];

            rotations[r]     = s * (a00 * rm.m00 + a01 * rm.m10 + a02 * rm.m20);
            rotations[r + 1] = s * (a00 * rm.m01 + a01 * rm.m11 + a02 * rm.m21);
            rotations[r + 2] = s * (a00 * rm.m02 + a01 * rm.m12 + a02 * rm.m22);
            rotations[r + 3] = s * (a10 * rm.m00 + a11 * rm.m10 + a12 * rm.m20);
            rotations[r + 4] = s * (a10 * rm.m01 + a11 * rm.m11 + a12 * rm.m21);
            rotations[r + 5] = s * (a10 * rm.m02 + a11 * rm.m12 + a12 * rm.m22);
            rotations[r + 6] = s * (a20 * rm.m00 + a21 * rm.m10 + a22 * rm.m20);
            rotations[r + 7] = s * (a20 * rm.m01 + a21 * rm.m11 + a22 * rm.m21);
            rotations[r + 8] = s * (a20 * rm.m02 + a21 * rm.m12 + a22 * rm.m22);

            // newT = prevR * t + prevT
            translations[v]     = a00 * t.x + a01 * t.y + a02 * t.z + translations[pv];
            translations[v + 1] = a10 * t.x + a11 * t.y + a12 * t.z + translations[pv + 1];
            translations[v + 2] = a20 * t.x + a21 * t.y + a22 * t.z + translations[pv + 2];
        }

        transformsCount++;
    }

    public void clear() {
        this.transformsCount = 0;
    }

    public void dropTransform() {
        this.transformsCount--;
    }

    public void transform(final Point3D coordinate, final Point3D result) {
        if (transformsCount == 0) {
            result.set(coordinate);
            return;
        }

        final int r = (transformsCount - 1) * 9;
        final int v = (transformsCount - 1) * 3;

        // Coordinates are read into locals first, so coordinate and result may be the same point.
        final double x = coordinate.x;
        final double y = coordinate.y;
        final double z = coordinate.z;

        result.x = rotations[r] * x + rotations[r + 1] * y + rotations[r + 2] * z + translations[v];
        result.y = rotations[r + 3] * x + rotations[r + 4] * y + rotations[r + 5] * z + translations[v + 1];
        result.z = rotations[r + 6] * x + rotations[r + 7] * y + rotations[r + 8] * z + translations[v + 2];
    }

    /**
     * Write the top-of-stack transform (12 doubles: 9 rotation matrix + 3 translation)
     * into the given array. If the stack is empty, writes the identity transform.
     *
     * @param out array of at least 12 doubles to write into
     */
    public void getTopTransform(final double[] out) {
        if (transformsCount == 0) {
            out[0] = 1;  out[1] = 0;  out[2] = 0;
            out[3] = 0;  out[4] = 1;  out[5] = 0;
            out[6] = 0;  out[7] = 0;  out[8] = 1;
            out[9] = 0;  out[10] = 0; out[11] = 0;
        } else {
            final int r = (transformsCount - 1) * 9;
            final int v = (transformsCount - 1) * 3;
            // Row-major layout: out[0..2] is the first matrix row, and out[9..11] is the
            // translation.
            System.arraycopy(rotations, r, out, 0, 9);
            System.arraycopy(translations, v, out, 9, 3);
        }
    }

}
