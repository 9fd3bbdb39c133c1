package eu.obvevel.aukio.e3d.renderer.raster.gi;

/**
 * A render triangle that owns a {@link Lightmap}. {@link GlobalIllumination} bakes the lightmap
 * of every such triangle it finds among the render triangles and installs the result on it.
 */
public interface LightmappedShape {

    /** The lightmap laid over this triangle. */
    Lightmap getLightmap();
}
