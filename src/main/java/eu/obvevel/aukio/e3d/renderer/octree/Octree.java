package eu.obvevel.aukio.e3d.renderer.octree;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;

/**
 * A cubic volume of coloured voxels stored in an octree.
 *
 * <p>Coordinates are in voxel units: the voxel (x, y, z) fills the unit cube from (x, y, z) to
 * (x + 1, y + 1, z + 1), and the volume spans 0 to {@link #getSize()} on each axis. Empty
 * regions hold no nodes, so a ray crosses them in one step.</p>
 */
public class Octree {

    /**
     * Edge length of the volume in voxels, a power of two.
     */
    private final int size;

    /**
     * Root node covering the whole volume, or null while the volume is empty.
     */
    private Node root;

    /**
     * @param depth number of levels below the root; the volume is 2^depth voxels along each axis
     */
    public Octree(final int depth) {
        this.size = 1 << depth;
    }

    public int getSize() {
        return size;
    }

    /**
     * Fills the voxel with the given colour, replacing any colour it had.
     *
     * @throws IllegalArgumentException if the voxel lies outside the volume
     */
    public void setVoxel(final int x, final int y, final int z, final Color color) {
        if (!contains(x, y, z)) {
            throw new IllegalArgumentException("Voxel outside the volume: " + x + ", " + y + ", " + z);
        }
        if (root == null) {
            root = new Node();
        }
        Node node = root;
        for (int half = size / 2; half >= 1; half /= 2) {
            if (node.children == null) {
                node.children = new Node[8];
            }
            final int index = childIndex(x & half, y & half, z & half);
            if (node.children[index] == null) {
                node.children[index] = new Node();
            }
            node = node.children[index];
        }
        node.color = color;
    }

    /**
     * @return colour of the voxel, or null when it is empty or outside the volume
     */
    public Color getVoxel(final int x, final int y, final int z) {
        if (!contains(x, y, z)) {
            return null;
        }
        Node node = root;
        for (int half = size / 2; half >= 1 && node != null; half /= 2) {
            node = node.children == null ? null
                    : node.children[childIndex(x & half, y & half, z & half)];
        }
        return node == null ? null : node.color;
    }

    /**
     * Casts a ray through the volume to the first filled voxel. A ray starting inside a filled
     * voxel hits it at its origin.
     *
     * @param origin    start of the ray, in voxel units
     * @param direction direction of the ray; need not be normalized
     * @return the hit, or null when the ray meets no filled voxel
     */
    public RayHit castRay(final Point3D origin, final Point3D direction) {
        return castRay(root, 0, 0, 0, size, origin, direction);
    }

    private RayHit castRay(final Node node, final int minX, final int minY, final int minZ,
                           final int nodeSize, final Point3D origin, final Point3D direction) {
        if (node == null) {
            return null;
        }
        // Slab test: the ray is inside the node between the largest entry and the smallest exit.
        double enter = 0, exit = Double.POSITIVE_INFINITY;
        int enterAxis = -1;
        final double[] o = {origin.x, origin.y, origin.z};
        final double[] d = {direction.x, direction.y, direction.z};
        final int[] min = {minX, minY, minZ};
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] == 0) {
                // Parallel to this slab: inside it for the whole ray, or never.
                if (o[axis] < min[axis] || o[axis] >= min[axis] + nodeSize) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - o[axis]) / d[axis];
            double t2 = (min[axis] + nodeSize - o[axis]) / d[axis];
            if (t1 > t2) {
                final double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > enter) {
                enter = t1;
                enterAxis = axis;
            }
            exit = Math.min(exit, t2);
        }
        if (enter > exit) {
            return null;
        }

        if (node.children == null) {
            if (node.color == null) {
                return null;
            }
            final Point3D normal = new Point3D();
            if (enterAxis == 0) {
                normal.x = -Math.signum(d[0]);
            } else if (enterAxis == 1) {
                normal.y = -Math.signum(d[1]);
            } else if (enterAxis == 2) {
                normal.z = -Math.signum(d[2]);
            }
            return new RayHit(origin.withAdded(direction.withMultiplied(enter)), normal, node.color);
        }

        // A ray whose coordinates only grow can pass from a child to one whose index bits are a
        // superset, never back, so ascending index order is front to back. Flipping the bits of
        // the axes the ray runs down along gives the same for any direction, and the first child
        // with a hit holds the nearest one.
        final int mirror = (d[0] < 0 ? 1 : 0) | (d[1] < 0 ? 2 : 0) | (d[2] < 0 ? 4 : 0);
        final int half = nodeSize / 2;
        for (int order = 0; order < 8; order++) {
            final int i = order ^ mirror;
            final RayHit hit = castRay(node.children[i],
                    minX + ((i & 1) == 0 ? 0 : half),
                    minY + ((i & 2) == 0 ? 0 : half),
                    minZ + ((i & 4) == 0 ? 0 : half),
                    half, origin, direction);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private boolean contains(final int x, final int y, final int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < size && y < size && z < size;
    }

    /**
     * Index of a child from the offsets of a voxel inside its parent: bit 0 for X, 1 for Y, 2
     * for Z.
     */
    private static int childIndex(final int offsetX, final int offsetY, final int offsetZ) {
        return (offsetX != 0 ? 1 : 0) | (offsetY != 0 ? 2 : 0) | (offsetZ != 0 ? 4 : 0);
    }

    /**
     * A node of the tree: a voxel with its colour at the bottom level, otherwise up to eight
     * children, null where a child region is empty.
     */
    private static class Node {
        Color color;
        Node[] children;
    }
}
