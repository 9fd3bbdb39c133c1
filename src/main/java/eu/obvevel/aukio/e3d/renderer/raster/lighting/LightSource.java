package eu.obvevel.aukio.e3d.renderer.raster.lighting;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * A point light: a position, a colour and an intensity. A surface at distance d facing the light
 * receives colour * intensity * cosine / (1 + 0.0001 * d²).
 */
public class LightSource {

    private Point3D position;
    private Color color;
    private double intensity;

    public LightSource(final Point3D position, final Color color, final double intensity) {
        this.position = position;
        this.color = color;
        this.intensity = intensity;
    }

    public Point3D getPosition() {
        return position;
    }

    public void setPosition(final Point3D position) {
        this.position = position;
    }

    public Color getColor() {
        return color;
    }

    public double getIntensity() {
        return intensity;
    }
}
