package eu.obvevel.aukio.e3d.diag;

/**
 * Engine settings read from system properties ({@code -De3d.<name>=value}), with defaults.
 * Read on each call, so a property set at run time applies from then on.
 */
public final class EngineConfig {

    private EngineConfig() {
    }

    /** Stereo eye distance in centimetres (world units). */
    public static double getIpdCm() {
        return doubleProperty("e3d.stereo.ipdCm", 6.5);
    }

    /** Entries of the global-illumination lightmap cache. */
    public static int getGiLightmapCacheEntries() {
        return Integer.getInteger("e3d.gi.lightmapCacheEntries", 4096);
    }

    /** Entries of the global-illumination centroid cache. */
    public static int getGiCentroidCacheEntries() {
        return Integer.getInteger("e3d.gi.centroidCacheEntries", 65536);
    }

    /** Radius around the camera of GI stage 2, in world units (0 = stage off). */
    public static double getGiStage2Radius() {
        return doubleProperty("e3d.gi.stage2Radius", 6000);
    }

    /** Radius around the camera of GI stage 3, in world units (0 = stage off). */
    public static double getGiStage3Radius() {
        return doubleProperty("e3d.gi.stage3Radius", 3000);
    }

    /** Radius around the camera of GI stage 4, in world units (0 = stage off). */
    public static double getGiStage4Radius() {
        return doubleProperty("e3d.gi.stage4Radius", 1500);
    }

    /** World units per lightmap texel on mesh blocks. */
    public static double getGiMeshUnitsPerTexel() {
        return doubleProperty("e3d.gi.meshUnitsPerTexel", 20);
    }

    private static double doubleProperty(final String name, final double defaultValue) {
        final String value = System.getProperty(name);
        return value == null ? defaultValue : Double.parseDouble(value);
    }
}
