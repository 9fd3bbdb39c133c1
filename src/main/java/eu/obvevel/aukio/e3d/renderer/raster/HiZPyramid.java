package eu.obvevel.aukio.e3d.renderer.raster;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hierarchical depth for occlusion culling, built from the last frame's depth buffer. Depth is
 * stored as 1/z (bigger is nearer); each level keeps, per cell, the farthest depth of the 2x2
 * cells below it, so one cell answers whether everything under it is nearer than a value.
 */
public class HiZPyramid {

    /** Blocks tested and culled since start, bumped by the shapes that use the pyramid. */
    public final AtomicLong blocksTested = new AtomicLong();
    public final AtomicLong blocksCulled = new AtomicLong();

    /** Levels from full resolution (0) up; replaced whole on each build. */
    private volatile Levels levels;

    private static final class Levels {
        float[][] depth;
        int[] width, height;
    }

    /**
     * Builds the pyramid from a depth buffer of 1/z values (negative infinity where nothing was
     * drawn).
     */
    public void buildFrom(final float[] depth, final int width, final int height) {
        int count = 1;
        for (int w = width, h = height; w > 1 || h > 1; w = (w + 1) / 2, h = (h + 1) / 2) count++;
        final Levels built = new Levels();
        built.depth = new float[count][];
        built.width = new int[count];
        built.height = new int[count];
        built.depth[0] = depth.clone();
        built.width[0] = width;
        built.height[0] = height;
        for (int level = 1; level < count; level++) {
            final int pw = built.width[level - 1], ph = built.height[level - 1];
            final int w = (pw + 1) / 2, h = (ph + 1) / 2;
            final float[] parent = built.depth[level - 1];
            final float[] cells = new float[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    final int x0 = x * 2, y0 = y * 2;
                    final int x1 = Math.min(x0 + 1, pw - 1), y1 = Math.min(y0 + 1, ph - 1);
                    cells[y * w + x] = Math.min(
                            Math.min(parent[y0 * pw + x0], parent[y0 * pw + x1]),
                            Math.min(parent[y1 * pw + x0], parent[y1 * pw + x1]));
                }
            }
            built.depth[level] = cells;
            built.width[level] = w;
            built.height[level] = h;
        }
        levels = built;
    }

    /**
     * True when every pixel of the screen box holds a surface nearer than {@code nearestDepth}
     * (the box's largest 1/z), so whatever lies in the box is hidden. False before the first
     * build and for boxes reaching off screen.
     */
    public boolean occluded(final double minX, final double minY, final double maxX,
                            final double maxY, final double nearestDepth) {
        final Levels current = levels;
        if (current == null || minX < 0 || minY < 0
                || maxX >= current.width[0] || maxY >= current.height[0]) {
            return false;
        }
        // The level at which the box spans about two cells each way.
        final double span = Math.max(maxX - minX, maxY - minY);
        int level = 0;
        while (level + 1 < current.depth.length && (2 << level) < span) level++;
        final int w = current.width[level];
        final float[] cells = current.depth[level];
        final int x0 = (int) minX >> level, x1 = (int) maxX >> level;
        final int y0 = (int) minY >> level, y1 = (int) maxY >> level;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (cells[y * w + x] <= nearestDepth) return false;
            }
        }
        return true;
    }
}
