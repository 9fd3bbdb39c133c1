package eu.obvevel.aukio.e3d.math;

import eu.obvevel.aukio.e3d.geometry.Point3D;

/**
 * Affine transformation combining uniform scale, rotation and translation.
 */
public class Transform implements Cloneable {

    private final Point3D translation;

    private final Quaternion rotation;

    private double scale = 1.0;

    private Matrix3x3 cachedMatrix;

    private boolean matrixDirty = true;

    public Transform() {
        this.translation = new Point3D();
        this.rotation = new Quaternion();
    }

    /**
     * The given point is kept as is, not copied, so later changes to it move this transform.
     */
    public Transform(final Point3D translation) {
        this.translation = translation;
        this.rotation = new Quaternion();
    }

    /**
     * @param translation translation whose coordinates are copied
     * @param yaw         yaw angle in XZ world plane (in radians)
     * @param pitch       pitch angle in YZ world plane (in radians)
     */
    public static Transform fromAngles(final Point3D translation, final double yaw, final double pitch) {
        return fromAngles(translation.x, translation.y, translation.z, yaw, pitch, 0);
    }

    /**
     * @param yaw   yaw angle in XZ world plane (in radians)
     * @param pitch pitch angle in YZ world plane (in radians)
     * @param roll  roll angle in XY world plane (in radians)
     */
    public static Transform fromAngles(final double dx, final double dy, final double dz,
                                       final double yaw, final double pitch, final double roll) {
        final Transform t = new Transform(new Point3D(dx, dy, dz));
        // A new transform starts with matrixDirty set, so no invalidation is needed here.
        t.rotation.set(Quaternion.fromAngles(yaw, pitch, roll));
        return t;
    }

    public Transform(final Point3D translation, final Quaternion rotation) {
        // Mutable, unsafe
        this.translation = translation;
        this.rotation = rotation.clone();
    }

    @Override
    public Transform clone() {
        // The copy gets its own translation point; the rotation goes through the constructor's
        // clone.
        final Transform copy = new Transform(new Point3D(this.translation), this.rotation);
        copy.scale = this.scale;
        return copy;
    }

    public double getScale() {
        return scale;
    }

    public Transform setScale(final double scale) {
        // Rejects zero, NaN and infinities. Negative values pass.
        if (Double.isFinite(scale) && scale != 0.0) {
            this.scale = scale;
            return this;
        }
        throw new IllegalArgumentException("scale must be finite and non-zero, got " + scale);
    }

    public Quaternion getRotation() {
        return rotation;
    }

    public Transform invalidateCache() {
        this.matrixDirty = true;
        return this;
    }

    public Point3D getTranslation() {
        return translation;
    }

    /**
     * Order is scale, then rotate, then translate. With scale 2, no rotation and translation
     * (1,0,0), the point (1,1,1) becomes (3,2,2).
     */
    public void transform(final Point3D point) {
        if (scale != 1.0) {
            point.x *= scale;
            point.y *= scale;
            point.z *= scale;
        }
        this.getRotationMatrix().transform(point, point);
        point.add(this.translation);
    }

    /**
     * The matrix holds rotation only, so setScale needs no invalidation. Changes made through
     * getRotation() are not seen until invalidateCache() is called. The returned instance is
     * reused and overwritten on refresh.
     */
    Matrix3x3 getRotationMatrix() {

        if (matrixDirty || cachedMatrix == null) {
            if (cachedMatrix == null) cachedMatrix = new Matrix3x3();
            this.rotation.copyToMatrix(cachedMatrix);
            matrixDirty = false;
        }

        return cachedMatrix;
    }

    public Point3D withTransformed(final Point3D point) {
        final Point3D result = new Point3D(point);
        this.transform(result);
        return result;
    }

    public Transform setTranslation(final Point3D translation) {
        this.translation.x = translation.x;
        this.translation.y = translation.y;
        this.translation.z = translation.z;
        return this;
    }

    /**
     * Set both translation and rotation in a single call.
     *
     * @param dx    translation X
     * @param dy    translation Y
     * @param dz    translation Z
     * @param yaw   yaw angle in XZ plane (in radians)
     * @param pitch pitch angle in YZ plane (in radians)
     * @param roll  roll angle in XY plane (in radians)
     * @return this for chaining
     */
    public Transform set(final double dx, final double dy, final double dz,
                         final double yaw, final double pitch, final double roll) {
        this.translation.x = dx;
        this.translation.y = dy;
        this.translation.z = dz;
        this.rotation.set(Quaternion.fromAngles(yaw, pitch, roll));
        // Rotation was overwritten in place, so the cached matrix must be rebuilt.
        matrixDirty = true;
        return this;
    }

}
