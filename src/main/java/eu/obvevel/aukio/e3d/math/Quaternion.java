package eu.obvevel.aukio.e3d.math;

/**
 * Unit quaternion holding a rotation. The rotation it stands for is the one that
 * {@link #copyToMatrix(Matrix3x3)} writes: for a camera, the rotation from world space to
 * camera space.
 */
public class Quaternion implements Cloneable {

    public double w = 1, x, y, z;

    /**
     * The identity rotation.
     */
    public Quaternion() {
    }

    public Quaternion(final double w, final double x, final double y, final double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Rotation by yaw, then pitch, then roll: the matrix is Rz(roll) * Rx(-pitch) * Ry(yaw).
     * For a camera, a growing yaw turns the view toward -X and a growing pitch raises it toward
     * -Y (up, as world Y points down).
     *
     * @param yaw   angle in the XZ plane (radians)
     * @param pitch angle in the YZ plane (radians)
     * @param roll  angle in the XY plane (radians)
     */
    public static Quaternion fromAngles(final double yaw, final double pitch, final double roll) {
        final Quaternion qYaw = new Quaternion(Math.cos(yaw / 2), 0, Math.sin(yaw / 2), 0);
        final Quaternion qPitch = new Quaternion(Math.cos(pitch / 2), -Math.sin(pitch / 2), 0, 0);
        final Quaternion qRoll = new Quaternion(Math.cos(roll / 2), 0, 0, Math.sin(roll / 2));
        return qRoll.multiply(qPitch).multiply(qYaw);
    }

    /**
     * @return {yaw, pitch, roll} in radians, the inverse of {@link #fromAngles}; pitch lies in
     * [-PI/2, PI/2].
     */
    public double[] toAngles() {
        final Matrix3x3 m = toMatrix();
        final double pitch = Math.asin(Math.max(-1, Math.min(1, -m.m21)));
        final double yaw = Math.atan2(-m.m20, m.m22);
        final double roll = Math.atan2(-m.m01, m.m11);
        return new double[]{yaw, pitch, roll};
    }

    /**
     * Hamilton product: the result applies {@code other} first, then this rotation.
     */
    public Quaternion multiply(final Quaternion other) {
        return new Quaternion(
                w * other.w - x * other.x - y * other.y - z * other.z,
                w * other.x + x * other.w + y * other.z - z * other.y,
                w * other.y - x * other.z + y * other.w + z * other.x,
                w * other.z + x * other.y - y * other.x + z * other.w);
    }

    public Quaternion set(final Quaternion source) {
        w = source.w;
        x = source.x;
        y = source.y;
        z = source.z;
        return this;
    }

    @Override
    public Quaternion clone() {
        return new Quaternion(w, x, y, z);
    }

    public void copyToMatrix(final Matrix3x3 m) {
        m.m00 = 1 - 2 * (y * y + z * z);
        m.m01 = 2 * (x * y - w * z);
        m.m02 = 2 * (x * z + w * y);
        m.m10 = 2 * (x * y + w * z);
        m.m11 = 1 - 2 * (x * x + z * z);
        m.m12 = 2 * (y * z - w * x);
        m.m20 = 2 * (x * z - w * y);
        m.m21 = 2 * (y * z + w * x);
        m.m22 = 1 - 2 * (x * x + y * y);
    }

    public Matrix3x3 toMatrix() {
        final Matrix3x3 m = new Matrix3x3();
        copyToMatrix(m);
        return m;
    }
}
