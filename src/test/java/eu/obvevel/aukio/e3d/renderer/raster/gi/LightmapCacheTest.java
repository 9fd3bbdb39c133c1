package eu.obvevel.aukio.e3d.renderer.raster.gi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class LightmapCacheTest {

    @Test
    void keepsNoMoreEntriesThanItsSizeAndDropsTheLeastRecentlyUsed() {
        final LightmapCache cache = new LightmapCache(2);
        final long first = LightmapCache.key(new double[] {1, 2, 3});
        final long second = LightmapCache.key(new double[] {1, 2, 4});
        final long third = LightmapCache.key(new double[] {1, 2, 5});
        cache.put(first, 1, 1, new int[] {1}, 0);
        cache.put(second, 1, 1, new int[] {2}, 0);
        // Reading the first makes the second the eldest.
        assertNotNull(cache.get(first));
        cache.put(third, 1, 1, new int[] {3}, 0);
        assertEquals(2, cache.size());
        assertNull(cache.get(second));
        assertEquals(1, cache.get(first).pixels[0]);
        assertEquals(3, cache.get(third).pixels[0]);
    }
}
