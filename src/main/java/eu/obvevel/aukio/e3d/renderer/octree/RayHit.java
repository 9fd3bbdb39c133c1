package eu.obvevel.aukio.e3d.renderer.octree;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * Where a ray first meets a filled voxel of an {@link Octree}.
 */
public class RayHit {

    /**
     * Point where the ray enters the voxel, in voxel units.
     */
    public final Point3D position;

    /**
     * Unit normal of the voxel face the ray enters through; zero when the ray starts inside the
     * voxel.
     */
    public final Point3D normal;

    public final Color color;

    public RayHit(final Point3D position, final Point3D normal, final Color color) {
        this.position = position;
        this.normal = normal;
        this.color = color;
    }
}
