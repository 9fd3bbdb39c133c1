package eu.obvevel.aukio.e3d.renderer.raster.gi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache of baked lightmap composites, so a lightmap that is dropped and attached again (a
 * mesh-block triangle coming back into range) is restored without a new bake. Entries are keyed
 * by the world geometry of the lightmap (see {@link #key(double[])}) and remember the light
 * signature they were baked under.
 */
final class LightmapCache {

    /** One cached composite. */
    static final class Entry {
        final int width;
        final int height;
        /** Composite pixels, packed ARGB, {@code width * height} of them. */
        final int[] pixels;
        /** Light signature of the bake; a different signature makes the entry stale. */
        final double lightSignature;

        Entry(final int width, final int height, final int[] pixels, final double lightSignature) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.lightSignature = lightSignature;
        }
    }

    /** Access-ordered, so reads need the lock as well. */
    private final LinkedHashMap<Long, Entry> map;

    LightmapCache(final int capacity) {
        this.map = new LinkedHashMap<Long, Entry>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Long, Entry> e) {
                // A capacity of zero or less evicts every new entry immediately.
                return size() > capacity;
            }
        };
    }

    /**
     * 64-bit content key of a list of values: equal values give equal keys, and any change of a
     * value (even in its last bit) gives another key with near certainty.
     */
    static long key(final double[] values) {
        long hash = 0x9E3779B97F4A7C15L;
        for (final double value : values) {
            hash = mix(hash ^ Double.doubleToLongBits(value));
        }
        return hash;
    }

    /** {@link #key(double[])} for float values. */
    static long key(final float[] values) {
        long hash = 0x9E3779B97F4A7C15L;
        for (final float value : values) {
            hash = mix(hash ^ Float.floatToIntBits(value));
        }
        return hash;
    }

    /** 64-bit finalizer: every input bit affects every output bit. */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /** @return entry for {@code key} (bumped to most recently used) or {@code null}. */
    synchronized Entry get(final long key) {
        return map.get(key);
    }

    /** Insert/replace an entry; the eldest entry is evicted when over capacity. */
    synchronized void put(final long key, final int width, final int height, final int[] pixels,
                          final double lightSignature) {
        map.put(key, new Entry(width, height, pixels, lightSignature));
    }

    synchronized int size() {
        return map.size();
    }
}
