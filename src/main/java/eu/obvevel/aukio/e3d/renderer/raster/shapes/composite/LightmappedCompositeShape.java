package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.gi.GlobalIllumination;
import eu.obvevel.aukio.e3d.renderer.raster.gi.Lightmap;
import eu.obvevel.aukio.e3d.renderer.raster.gi.LightmappedShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite whose solid polygons can carry baked light. With lightmapping on, every shaded,
 * opaque {@link SolidPolygon} in it (and in the composites inside it) is replaced by textured
 * triangles, each owning a {@link Lightmap} over itself; a running {@link GlobalIllumination}
 * bakes those lightmaps, and the triangles then show the baked light. Without lightmapping the
 * polygons stay and render as plain shaded polygons.
 *
 * <p>Lightmaps start at the coarse texel size {@link GlobalIllumination#lightmapUnitsPerTexel}
 * of the configured size and are refined to the configured size itself by the bake.
 */
public class LightmappedCompositeShape extends AbstractCompositeShape {

    /** Default world units per lightmap texel at the final resolution. */
    private static final double DEFAULT_UNITS_PER_TEXEL = 10;

    private boolean lightmappingEnabled;
    private double lightmapUnitsPerTexel = DEFAULT_UNITS_PER_TEXEL;

    /**
     * Turns lightmapping on (the polygons in the composite now and later are replaced by
     * lightmapped triangles) or off (the replaced polygons come back).
     */
    public synchronized void setLightmappingEnabled(final boolean enabled) {
        if (enabled == lightmappingEnabled) {
            return;
        }
        lightmappingEnabled = enabled;
        if (enabled) {
            lightmap(this);
        } else {
            restore(this);
        }
    }

    /**
     * Final texel size, in world units, of the lightmaps made from now on; smaller gives sharper
     * shadows and a longer bake.
     */
    public void setLightmapUnitsPerTexel(final double unitsPerTexel) {
        this.lightmapUnitsPerTexel = unitsPerTexel;
    }

    @Override
    public synchronized void addShape(final AbstractShape shape, final String groupId) {
        super.addShape(shape, groupId);
        if (!lightmappingEnabled) {
            return;
        }
        final List<SubShape> registry = getSubShapesRegistry();
        if (shape instanceof AbstractCompositeShape) {
            lightmapNested((AbstractCompositeShape) shape);
        } else if (lightmappable(shape)) {
            replace(registry, registry.size() - 1);
            setCacheNeedsRebuild(true);
        }
    }

    /**
     * Replaces the lightmappable polygons of a composite and of the composites inside it, except
     * those that are lightmapped composites of their own.
     */
    private void lightmap(final AbstractCompositeShape composite) {
        synchronized (composite) {
            final List<SubShape> registry = composite.getSubShapesRegistry();
            for (int i = 0; i < registry.size(); i++) {
                final AbstractShape shape = registry.get(i).getShape();
                if (lightmappable(shape)) {
                    i += replace(registry, i) - 1;
                } else if (shape instanceof AbstractCompositeShape) {
                    lightmapNested((AbstractCompositeShape) shape);
                }
            }
            composite.setCacheNeedsRebuild(true);
        }
    }

    private void lightmapNested(final AbstractCompositeShape composite) {
        if (!(composite instanceof LightmappedCompositeShape)) {
            lightmap(composite);
        }
    }

    /** Puts the source polygons of lightmapped triangles back in their place. */
    private void restore(final AbstractCompositeShape composite) {
        synchronized (composite) {
            final List<SubShape> registry = composite.getSubShapesRegistry();
            SolidPolygon previous = null;
            for (int i = 0; i < registry.size(); i++) {
                final SubShape subShape = registry.get(i);
                final AbstractShape shape = subShape.getShape();
                if (shape instanceof LightmappedTriangle) {
                    final SolidPolygon source = ((LightmappedTriangle) shape).source;
                    if (source == previous) {
                        // Later triangles of a fan whose polygon is already back.
                        registry.remove(i--);
                    } else {
                        registry.set(i, copyState(subShape, new SubShape(source)));
                        previous = source;
                    }
                } else if (shape instanceof AbstractCompositeShape
                        && !(shape instanceof LightmappedCompositeShape)) {
                    restore((AbstractCompositeShape) shape);
                }
            }
            composite.setCacheNeedsRebuild(true);
        }
    }

    /** Shaded, opaque solid polygons with a face get lightmaps; others keep their own look. */
    private static boolean lightmappable(final AbstractShape shape) {
        if (!(shape instanceof SolidPolygon)) {
            return false;
        }
        final SolidPolygon polygon = (SolidPolygon) shape;
        return polygon.isShadingEnabled() && polygon.getColor().a == 255
                && polygon.vertices.size() >= 3;
    }

    /**
     * Replaces the polygon at {@code index} by the fan of lightmapped triangles around its first
     * vertex, in the same group and visibility.
     *
     * @return the number of triangles put in its place
     */
    private int replace(final List<SubShape> registry, final int index) {
        final SubShape subShape = registry.remove(index);
        final SolidPolygon polygon = (SolidPolygon) subShape.getShape();
        final List<SubShape> triangles = new ArrayList<>();
        final Point3D first = polygon.vertices.get(0).coordinate;
        for (int i = 1; i + 1 < polygon.vertices.size(); i++) {
            final LightmappedTriangle triangle = new LightmappedTriangle(first,
                    polygon.vertices.get(i).coordinate, polygon.vertices.get(i + 1).coordinate,
                    polygon, lightmapUnitsPerTexel);
            triangles.add(copyState(subShape, new SubShape(triangle)));
        }
        registry.addAll(index, triangles);
        return triangles.size();
    }

    private static SubShape copyState(final SubShape from, final SubShape to) {
        to.setGroup(from.getGroup());
        to.setVisible(from.isVisible());
        return to;
    }

    /**
     * One triangle of a lightmapped polygon: shows its lightmap's texture, whose texture
     * coordinates follow the texture's size when a refined lightmap installs a larger one.
     */
    static final class LightmappedTriangle extends TexturedTriangle implements LightmappedShape {

        /** The polygon this triangle was cut from. */
        final SolidPolygon source;
        private final Lightmap lightmap;

        LightmappedTriangle(final Point3D a, final Point3D b, final Point3D c,
                            final SolidPolygon source, final double unitsPerTexel) {
            this(a, b, c, source, newLightmap(a, b, c, source, unitsPerTexel));
        }

        private LightmappedTriangle(final Point3D a, final Point3D b, final Point3D c,
                                    final SolidPolygon source, final Lightmap lightmap) {
            super(new Vertex(a, texel(lightmap, 0)), new Vertex(b, texel(lightmap, 1)),
                    new Vertex(c, texel(lightmap, 2)), lightmap.shownTexture());
            this.source = source;
            this.lightmap = lightmap;
            setBackfaceCulling(source.isBackfaceCulling());
            lightmap.owner = this;
        }

        private static Lightmap newLightmap(final Point3D a, final Point3D b, final Point3D c,
                                            final SolidPolygon source, final double unitsPerTexel) {
            // The normal follows the winding, like the polygon's front face.
            final Point3D normal = b.withSubtracted(a).cross(c.withSubtracted(a)).withNormalized();
            final Lightmap lightmap = new Lightmap(a, b, c, source.getColor(),
                    GlobalIllumination.lightmapUnitsPerTexel(unitsPerTexel), normal.x, normal.y,
                    normal.z);
            lightmap.fineUnitsPerTexel = unitsPerTexel;
            return lightmap;
        }

        /** Texture coordinate of a corner in texels of the lightmap's current grid. */
        private static Point2D texel(final Lightmap lightmap, final int corner) {
            return new Point2D(lightmap.cornerU[corner] * lightmap.width,
                    lightmap.cornerV[corner] * lightmap.height);
        }

        @Override
        public Lightmap getLightmap() {
            return lightmap;
        }

        /** Rescales the texture coordinates to the texture's size before showing it. */
        @Override
        public void setTexture(final Texture texture) {
            final int width = texture.primaryBitmap.width;
            final int height = texture.primaryBitmap.height;
            for (int k = 0; k < 3; k++) {
                final Point2D uv = vertices.get(k).textureCoordinate;
                uv.x = lightmap.cornerU[k] * width;
                uv.y = lightmap.cornerV[k] * height;
            }
            refreshTextureDistance();
            super.setTexture(texture);
        }
    }
}
