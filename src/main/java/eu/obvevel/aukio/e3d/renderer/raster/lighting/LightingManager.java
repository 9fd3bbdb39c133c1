package eu.obvevel.aukio.e3d.renderer.raster.lighting;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lights of a scene: point lights, the ambient light every surface gets, the sky colour,
 * and the global-illumination provider that refines direct shading when one runs.
 */
public class LightingManager {

    private final List<LightSource> lights = new CopyOnWriteArrayList<>();
    private Color ambientLight = new Color(50, 50, 50);
    /** Null when the scene has no sky. */
    private Color skyColor;
    private volatile GiLightProvider giProvider;

    public void addLight(final LightSource light) {
        lights.add(light);
    }

    public void removeLight(final LightSource light) {
        lights.remove(light);
    }

    public List<LightSource> getLights() {
        return lights;
    }

    public Color getAmbientLight() {
        return ambientLight;
    }

    public void setAmbientLight(final Color ambientLight) {
        this.ambientLight = ambientLight;
    }

    public Color getSkyColor() {
        return skyColor;
    }

    public void setSkyColor(final Color skyColor) {
        this.skyColor = skyColor;
    }

    public void setGiProvider(final GiLightProvider giProvider) {
        this.giProvider = giProvider;
    }

    /**
     * Shades a face: its base colour lit by the ambient light and each light the face sees
     * (Lambert cosine, distance attenuation), plus indirect light from the GI provider.
     *
     * @param polygon the face, asked about light visibility by the GI provider
     * @param center  face centre in world space
     * @param normal  unit face normal in world space, pointing to the lit side
     * @param result  receives the shaded colour (alpha taken from the base colour)
     */
    public void shade(final SolidPolygon polygon, final Point3D center, final Point3D normal,
                      final Color baseColor, final Color result) {
        final GiLightProvider provider = giProvider;
        double r = ambientLight.r, g = ambientLight.g, b = ambientLight.b;
        for (final LightSource light : lights) {
            if (provider != null && !provider.isLightVisible(polygon, light)) continue;
            final Point3D position = light.getPosition();
            final double dx = position.x - center.x;
            final double dy = position.y - center.y;
            final double dz = position.z - center.z;
            final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < 1e-4) continue;
            final double cosine = (normal.x * dx + normal.y * dy + normal.z * dz) / distance;
            if (cosine <= 0) continue;
            final double part = cosine * light.getIntensity() / (1.0 + 0.0001 * distance * distance);
            final Color lightColor = light.getColor();
            r += lightColor.r * part;
            g += lightColor.g * part;
            b += lightColor.b * part;
        }
        result.set((int) (baseColor.r * Math.min(255, r) / 255),
                (int) (baseColor.g * Math.min(255, g) / 255),
                (int) (baseColor.b * Math.min(255, b) / 255), baseColor.a);
        if (provider != null) provider.addIndirectLight(polygon, baseColor, result);
    }
}
