/*
 * Makes each edge a line from the given appearance, joining two box corners whose coordinates are
 * each picked from the two corner values on an axis.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * The twelve edges of an axis-aligned box between two opposite corners.
 */
public class WireframeBox extends AbstractCompositeShape {

    public WireframeBox(final Point3D corner1, final Point3D corner2, final LineAppearance appearance) {
        // The corners need not be ordered: with corner1.x = 5 and corner2.x = -5, the x edges
        // simply run from 5 to -5.
        final double[] xs = {corner1.x, corner2.x}, ys = {corner1.y, corner2.y}, zs = {corner1.z, corner2.z};
        // Each of the four (i, j) pairs fixes the other two axes and adds one edge per axis, which
        // gives 4 × 3 = 12 distinct edges.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                addShape(appearance.getLine(new Point3D(xs[0], ys[i], zs[j]), new Point3D(xs[1], ys[i], zs[j])));
                addShape(appearance.getLine(new Point3D(xs[i], ys[0], zs[j]), new Point3D(xs[i], ys[1], zs[j])));
                addShape(appearance.getLine(new Point3D(xs[i], ys[j], zs[0]), new Point3D(xs[i], ys[j], zs[1])));
            }
        }
    }
}
