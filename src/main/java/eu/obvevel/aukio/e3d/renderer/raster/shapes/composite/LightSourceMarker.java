package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.GlowingPoint;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * Shows where a light is: a glowing dot of the light's colour at the composite's location.
 */
public class LightSourceMarker extends AbstractCompositeShape {

    private static final double SIZE = 30;

    /**
     * @param location where the light is; kept by reference
     */
    public LightSourceMarker(final Point3D location, final Color color) {
        super(location);
        addShape(new GlowingPoint(new Point3D(), SIZE, color));
    }
}
