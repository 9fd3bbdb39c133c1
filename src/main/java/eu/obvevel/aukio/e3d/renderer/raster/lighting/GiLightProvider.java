package eu.obvevel.aukio.e3d.renderer.raster.lighting;

import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;

/**
 * Light knowledge that a global-illumination solver gives the direct shading of solid polygons:
 * which lights a polygon sees, and the indirect light it receives.
 */
public interface GiLightProvider {

    /**
     * @return false when the light is known to be blocked from the polygon
     */
    boolean isLightVisible(SolidPolygon polygon, LightSource light);

    /**
     * Adds the polygon's indirect light, tinted by its base colour, to the shaded result.
     */
    void addIndirectLight(SolidPolygon polygon, Color baseColor, Color result);
}
