package eu.obvevel.aukio.e3d.geometry;

import eu.obvevel.aukio.e3d.math.Transform;

/**
 * The viewer: a location and a world-to-camera rotation, and a movement vector (world units
 * per millisecond) that the navigation code speeds up and {@link #onFrame(int)} applies and
 * slows down.
 */
public class Camera {

    /**
     * Share of the speed kept after one millisecond. For example, after 16 ms about 79% remains.
     */
    private static final double SPEED_RETAINED_PER_MS = 0.985;

    /**
     * Below this speed (units per millisecond) the camera stops.
     */
    private static final double MIN_SPEED = 0.001;

    private final Transform transform = new Transform();

    private final Point3D movementVector = new Point3D();

    public Transform getTransform() {
        return transform;
    }

    /**
     * World-space velocity in units per millisecond. Changed in place by its users.
     */
    public Point3D getMovementVector() {
        return movementVector;
    }

    /**
     * Moves the camera by its movement vector for the time passed, then slows it down.
     *
     * @return true when the camera moved
     */
    public boolean onFrame(final int millisecondsSinceLastFrame) {
        if (movementVector.getVectorLength() < MIN_SPEED) {
            movementVector.x = movementVector.y = movementVector.z = 0;
            return false;
        }
        final Point3D location = transform.getTranslation();
        location.x += movementVector.x * millisecondsSinceLastFrame;
        location.y += movementVector.y * millisecondsSinceLastFrame;
        location.z += movementVector.z * millisecondsSinceLastFrame;
        final double retained = Math.pow(SPEED_RETAINED_PER_MS, millisecondsSinceLastFrame);
        movementVector.x *= retained;
        movementVector.y *= retained;
        movementVector.z *= retained;
        return true;
    }
}
