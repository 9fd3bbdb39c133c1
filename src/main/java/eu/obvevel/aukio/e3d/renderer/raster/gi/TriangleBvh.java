package eu.obvevel.aukio.e3d.renderer.raster.gi;

import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Bounding volume hierarchy over the world triangles of a {@link GlobalIllumination} snapshot,
 * for the nearest hit of bounce rays and the any-hit test of shadow rays. Triangles count from
 * both sides. Built once over entries whose vertices and bounds are already filled; read only
 * afterwards, so any number of threads may trace at once.
 */
public final class TriangleBvh {

    /** Most entries in a leaf. */
    private static final int LEAF_SIZE = 4;

    /** Hits nearer than this along the ray are ignored, so a ray does not hit its own start. */
    private static final double MIN_DISTANCE = 1e-4;

    /**
     * One triangle: a render triangle or one triangle of a mesh block, with the world data the
     * solver bakes into it.
     */
    public static final class Entry {
        /** The render triangle, or null for a block triangle. */
        public final AbstractCoordinateShape polygon;
        /** The mesh block, or null for a render triangle. */
        public final TriangleMeshBlock block;
        /** Triangle index within {@link #block}. */
        public final int blockTri;
        /** World vertices, xyz per vertex. */
        public final float[] v = new float[9];
        public float centroidX, centroidY, centroidZ;
        /** World bounds of {@link #v}. */
        public float minX, minY, minZ, maxX, maxY, maxZ;
        /** Unit normal following the winding, xyz; zero for a degenerate triangle. */
        public float[] normal;
        /** Squared distance from the camera when the queue was sorted. */
        public float distance;
        /** Stage bits 1, 2 and 4: inside the stage 2, 3 and 4 radius. */
        public volatile int eligibleStages;
        /** The lightmap over this triangle, or null. */
        public volatile Lightmap lightmap;

        public Entry(final AbstractCoordinateShape polygon) {
            this.polygon = polygon;
            this.block = null;
            this.blockTri = -1;
        }

        public Entry(final TriangleMeshBlock block, final int blockTri) {
            this.polygon = null;
            this.block = block;
            this.blockTri = blockTri;
        }
    }

    /** Result of {@link #nearest}: the entry hit and the world hit point. */
    public static final class Hit {
        public Entry entry;
        public double pointX, pointY, pointZ;
    }

    /** Entries in leaf order. */
    private final Entry[] entries;
    /** Per node: min xyz and max xyz. */
    private final float[] bounds;
    /** Per node: first entry of a leaf, or the right child of an inner node (left is next). */
    private final int[] offset;
    /** Per node: entry count of a leaf, 0 for an inner node. */
    private final int[] count;
    private int nodeCount;

    public TriangleBvh(final List<Entry> list) {
        entries = list.toArray(new Entry[0]);
        // A binary tree with leaves of at least one entry has fewer than 2n nodes.
        final int capacity = Math.max(1, 2 * entries.length);
        bounds = new float[capacity * 6];
        offset = new int[capacity];
        count = new int[capacity];
        if (entries.length > 0) {
            build(0, entries.length);
        }
    }

    /**
     * Nearest triangle along the ray from the origin in the direction, filling {@code hit}.
     *
     * @return false when the ray hits nothing
     */
    public boolean nearest(final double originX, final double originY, final double originZ,
                           final double directionX, final double directionY,
                           final double directionZ, final Hit hit) {
        double best = Double.POSITIVE_INFINITY;
        Entry bestEntry = null;
        if (nodeCount == 0) {
            return false;
        }
        final double inverseX = inverse(directionX);
        final double inverseY = inverse(directionY);
        final double inverseZ = inverse(directionZ);
        final int[] stack = new int[64];
        int top = 0;
        stack[top++] = 0;
        while (top > 0) {
            final int node = stack[--top];
            if (!boxHit(node, originX, originY, originZ, inverseX, inverseY, inverseZ, best)) {
                continue;
            }
            if (count[node] > 0) {
                for (int i = offset[node], end = i + count[node]; i < end; i++) {
                    final double t = intersect(entries[i], originX, originY, originZ,
                            directionX, directionY, directionZ);
                    if (t < best) {
                        best = t;
                        bestEntry = entries[i];
                    }
                }
            } else {
                stack[top++] = offset[node];
                stack[top++] = node + 1;
            }
        }
        if (bestEntry == null) {
            return false;
        }
        hit.entry = bestEntry;
        hit.pointX = originX + directionX * best;
        hit.pointY = originY + directionY * best;
        hit.pointZ = originZ + directionZ * best;
        return true;
    }

    /** Whether any triangle lies on the ray from the origin closer than {@code maxDistance}. */
    public boolean occluded(final double originX, final double originY, final double originZ,
                            final double directionX, final double directionY,
                            final double directionZ, final double maxDistance) {
        if (nodeCount == 0) {
            return false;
        }
        final double inverseX = inverse(directionX);
        final double inverseY = inverse(directionY);
        final double inverseZ = inverse(directionZ);
        final int[] stack = new int[64];
        int top = 0;
        stack[top++] = 0;
        while (top > 0) {
            final int node = stack[--top];
            if (!boxHit(node, originX, originY, originZ, inverseX, inverseY, inverseZ,
                    maxDistance)) {
                continue;
            }
            if (count[node] > 0) {
                for (int i = offset[node], end = i + count[node]; i < end; i++) {
                    if (intersect(entries[i], originX, originY, originZ, directionX, directionY,
                            directionZ) < maxDistance) {
                        return true;
                    }
                }
            } else {
                stack[top++] = offset[node];
                stack[top++] = node + 1;
            }
        }
        return false;
    }

    /** Builds the node for entries [from, to) and returns its index. */
    private int build(final int from, final int to) {
        final int node = nodeCount++;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        float lowX = Float.POSITIVE_INFINITY, lowY = Float.POSITIVE_INFINITY, lowZ = Float.POSITIVE_INFINITY;
        float highX = Float.NEGATIVE_INFINITY, highY = Float.NEGATIVE_INFINITY, highZ = Float.NEGATIVE_INFINITY;
        for (int i = from; i < to; i++) {
            final Entry entry = entries[i];
            minX = Math.min(minX, entry.minX);
            minY = Math.min(minY, entry.minY);
            minZ = Math.min(minZ, entry.minZ);
            maxX = Math.max(maxX, entry.maxX);
            maxY = Math.max(maxY, entry.maxY);
            maxZ = Math.max(maxZ, entry.maxZ);
            lowX = Math.min(lowX, entry.centroidX);
            lowY = Math.min(lowY, entry.centroidY);
            lowZ = Math.min(lowZ, entry.centroidZ);
            highX = Math.max(highX, entry.centroidX);
            highY = Math.max(highY, entry.centroidY);
            highZ = Math.max(highZ, entry.centroidZ);
        }
        final int b = node * 6;
        bounds[b] = minX;
        bounds[b + 1] = minY;
        bounds[b + 2] = minZ;
        bounds[b + 3] = maxX;
        bounds[b + 4] = maxY;
        bounds[b + 5] = maxZ;
        if (to - from <= LEAF_SIZE) {
            offset[node] = from;
            count[node] = to - from;
            return node;
        }
        // Median split along the axis where the centroids spread most.
        final float spreadX = highX - lowX;
        final float spreadY = highY - lowY;
        final float spreadZ = highZ - lowZ;
        final Comparator<Entry> order = spreadX >= spreadY && spreadX >= spreadZ
                ? Comparator.comparingDouble(entry -> entry.centroidX)
                : spreadY >= spreadZ ? Comparator.comparingDouble(entry -> entry.centroidY)
                : Comparator.comparingDouble(entry -> entry.centroidZ);
        Arrays.sort(entries, from, to, order);
        final int middle = (from + to) >>> 1;
        build(from, middle);
        offset[node] = build(middle, to);
        count[node] = 0;
        return node;
    }

    /**
     * Reciprocal of a direction component for the slab test. A component of 0 takes a huge finite
     * reciprocal instead of an infinite one, so an origin lying on a slab plane gives distance 0
     * rather than NaN.
     */
    private static double inverse(final double component) {
        return 1 / (component != 0 ? component : 1e-30);
    }

    /** Slab test: whether the ray meets the node's box before {@code limit}. */
    private boolean boxHit(final int node, final double originX, final double originY,
                           final double originZ, final double inverseX, final double inverseY,
                           final double inverseZ, final double limit) {
        final int b = node * 6;
        double near = 0;
        double far = limit;
        double t1 = (bounds[b] - originX) * inverseX;
        double t2 = (bounds[b + 3] - originX) * inverseX;
        near = Math.max(near, Math.min(t1, t2));
        far = Math.min(far, Math.max(t1, t2));
        t1 = (bounds[b + 1] - originY) * inverseY;
        t2 = (bounds[b + 4] - originY) * inverseY;
        near = Math.max(near, Math.min(t1, t2));
        far = Math.min(far, Math.max(t1, t2));
        t1 = (bounds[b + 2] - originZ) * inverseZ;
        t2 = (bounds[b + 5] - originZ) * inverseZ;
        near = Math.max(near, Math.min(t1, t2));
        far = Math.min(far, Math.max(t1, t2));
        return near <= far;
    }

    /**
     * Moeller-Trumbore ray/triangle test from both sides.
     *
     * @return the distance along the ray, or infinity for a miss
     */
    private static double intersect(final Entry entry, final double originX,
                                     final double originY, final double originZ,
                                     final double directionX, final double directionY,
                                     final double directionZ) {
        final float[] v = entry.v;
        final double e1x = v[3] - v[0];
        final double e1y = v[4] - v[1];
        final double e1z = v[5] - v[2];
        final double e2x = v[6] - v[0];
        final double e2y = v[7] - v[1];
        final double e2z = v[8] - v[2];
        final double px = directionY * e2z - directionZ * e2y;
        final double py = directionZ * e2x - directionX * e2z;
        final double pz = directionX * e2y - directionY * e2x;
        final double det = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(det) < 1e-12) {
            return Double.POSITIVE_INFINITY;
        }
        final double inverse = 1 / det;
        final double sx = originX - v[0];
        final double sy = originY - v[1];
        final double sz = originZ - v[2];
        final double u = (sx * px + sy * py + sz * pz) * inverse;
        if (u < 0 || u > 1) {
            return Double.POSITIVE_INFINITY;
        }
        final double qx = sy * e1z - sz * e1y;
        final double qy = sz * e1x - sx * e1z;
        final double qz = sx * e1y - sy * e1x;
        final double w = (directionX * qx + directionY * qy + directionZ * qz) * inverse;
        if (w < 0 || u + w > 1) {
            return Double.POSITIVE_INFINITY;
        }
        final double t = (e2x * qx + e2y * qy + e2z * qz) * inverse;
        return t > MIN_DISTANCE ? t : Double.POSITIVE_INFINITY;
    }
}
