package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * A sphere of flat {@link SolidPolygon} faces: {@code segments} slices around the vertical axis
 * and half as many rings from pole to pole. The faces between two rings are planar quads, those
 * at the poles triangles; all are wound to face outward, as the cube's faces are.
 */
public class SolidPolygonSphere extends AbstractCompositeShape {

    /**
     * @param center   centre of the sphere
     * @param radius   distance of every corner from the centre
     * @param segments slices around the vertical axis (at least 3); the rings number half of it,
     *                 at least 2
     * @param color    colour of every face
     */
    public SolidPolygonSphere(final Point3D center, final double radius, final int segments, final Color color) {
        super();
        final int slices = Math.max(3, segments);
        final int rings = Math.max(2, segments / 2);

        // Corner (ring, slice); ring 0 is the top pole, which lies at -radius because Y points
        // down. Neighbouring faces share their corner points.
        final Point3D[][] corners = new Point3D[rings + 1][slices];
        for (int ring = 0; ring <= rings; ring++) {
            final double polar = Math.PI * ring / rings;
            final double ringRadius = radius * Math.sin(polar);
            final double y = center.y - radius * Math.cos(polar);
            for (int slice = 0; slice < slices; slice++) {
                final double azimuth = 2 * Math.PI * slice / slices;
                corners[ring][slice] = new Point3D(center.x + ringRadius * Math.cos(azimuth), y,
                        center.z + ringRadius * Math.sin(azimuth));
            }
        }

        for (int ring = 0; ring < rings; ring++) {
            for (int slice = 0; slice < slices; slice++) {
                final int next = (slice + 1) % slices;
                final Point3D upper = corners[ring][slice];
                final Point3D lower = corners[ring + 1][slice];
                final Point3D lowerNext = corners[ring + 1][next];
                final Point3D upperNext = corners[ring][next];
                // Down the ring then along it: (lower - upper) x (lowerNext - upper) points
                // outward. At a pole the two corners on the pole are one point, so one is left out.
                final Point3D[] face;
                if (ring == 0) face = new Point3D[]{upper, lower, lowerNext};
                else if (ring == rings - 1) face = new Point3D[]{upper, lower, upperNext};
                else face = new Point3D[]{upper, lower, lowerNext, upperNext};
                addShape(new SolidPolygon(face, color));
            }
        }
    }
}
