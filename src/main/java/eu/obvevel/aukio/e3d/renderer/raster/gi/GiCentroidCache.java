package eu.obvevel.aukio.e3d.renderer.raster.gi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache for the indirect-lighting state at face centroids.  Each entry
 * stores per-channel direct luminance, accumulated indirect irradiance and
 * the most recent bounce increment, together with per-light visibility bits.
 */
final class GiCentroidCache {

    /**
     * Per-centroid GI state. Mutable fields for cheap reuse; the cache's own
     * methods are synchronized, field access is left to the callers.
     */
    static final class Entry {
        /** Direct (non-indirect) accumulated luminance, R. */
        float directR;
        float directG;
        float directB;
        /** Accumulated indirect-only irradiance, R. */
        float indirectR;
        float indirectG;
        float indirectB;
        /** Last-bounce indirect increment, R. */
        float deltaPrevR;
        float deltaPrevG;
        float deltaPrevB;
        /** Bitmask: per-light visibility. */
        long visibleBits;
        /** Bitmask: per-light flag that the visibility bit has been set. */
        long knownBits;
        /** True once the indirect values carry bounce-derived irradiance. */
        boolean bounced;
        /** Light signature recorded for this entry. */
        double lightSignature;
    }

    /**
     * Because access order is enabled, a get also reorders the map, so reads need the lock as
     * well.
     */
    private final LinkedHashMap<Long, Entry> map;

    GiCentroidCache(final int capacity) {
        // Access-ordered LinkedHashMap + removeEldestEntry = standard O(1) LRU.
        this.map = new LinkedHashMap<Long, Entry>(1024, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Long, Entry> e) {
                // This runs after each insert. A capacity of zero or less evicts every new entry
                // immediately.
                return size() > capacity;
            }
        };
    }

    /** @return entry for {@code key} (bumped to MRU) or {@code null}. */
    synchronized Entry get(final long key) {
        // The returned Entry is live and shared, and changes to its fields are not guarded by this
        // lock.
        return map.get(key);
    }

    /** Insert/replace entry; eldest entry is evicted if over capacity. */
    synchronized void put(final long key, final Entry entry) {
        map.put(key, entry);
    }

    synchronized int size() {
        return map.size();
    }

}
