package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderAggregator;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.gi.Lightmap;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.Atmosphere;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

/**
 * Flat mesh triangle sharing its columnar block. A flyweight over
 * {@link TriangleMeshBlock}: the geometry lives in the block's columns, while
 * this object supplies the traversal identity the renderer keys on and paints
 * by column index.
 *
 * <p>It is a {@link TexturedTriangle} subclass so it can be painted through the
 * shared flat-triangle path; the block owns the per-triangle data.
 */
final class MeshTriangle extends TexturedTriangle {

    /** Per-thread scratch for screen-space vertices. */
    private static final ThreadLocal<Point2D[]> SCREEN_SCRATCH = ThreadLocal.withInitial(
            () -> new Point2D[]{new Point2D(), new Point2D(), new Point2D()});
    /** Per-thread scratch for texture coordinates. */
    private static final ThreadLocal<Point2D[]> UV_SCRATCH = ThreadLocal.withInitial(
            () -> new Point2D[]{new Point2D(), new Point2D(), new Point2D()});

    private final TriangleMeshBlock block;
    private final int index;

    MeshTriangle(final TriangleMeshBlock block, final int index,
                 final Texture texture) {
        super(texture);
        this.block = block;
        this.index = index;
    }

    // The block transforms its triangles; nothing to do per triangle.
    @Override
    public void transform(final TransformStack transforms,
                          final RenderAggregator aggregator,
                          final RenderingContext renderingContext) {
    }

    /** Publishes this triangle's slot scores into the shared base slot store. */
    void publishSlotState(final int slot, final double z, final double minY,
                          final double maxY, final double minX,
                          final double maxX) {
        setSlotScreenState(slot, z, minY, maxY, minX, maxX);
    }

    @Override
    public void paint(final RenderingContext renderBuffer) {
        final int slot = renderBuffer.vertexSlot;
        // Scratch points are per thread, so triangles painted concurrently on different threads
        // never share them. Every call overwrites all three before use.
        final Point2D[] screen = SCREEN_SCRATCH.get();
        final Point2D[] uvs = UV_SCRATCH.get();
        final Lightmap lightmap = block.lightmapAt(index);
        // A negative offset means the triangle was not clipped. Otherwise it is the start of this
        // triangle's entry in the slot's clip store.
        final int clip = block.clipOffset(slot, index);

        // A lighting-atlas triangle draws from its atlas tile, which already
        // holds the full shading, once the tile has been composited and the
        // triangle is not clipped. Otherwise the albedo texture is used.
        final boolean useLightmap = lightmap != null && lightmap.everComposited
                && clip < 0;
        // On the albedo path, publish the per-triangle bounce light so the flat
        // ramp is tinted by it.
        if (!useLightmap) {
            final float[] giLight = block.giLight();
            if (giLight != null) {
                // giLight packs three floats per triangle (R, G, B). Triangle 4 reads entries 12,
                // 13 and 14.
                final int i = index * 3;
                giShadeR = giLight[i];
                giShadeG = giLight[i + 1];
                giShadeB = giLight[i + 2];
                giShaded = true;
            } else {
                // No bounce light: a shade left from an earlier paint must not tint this one.
                giShaded = false;
            }
        } else {
            // Cleared on the lightmap path because the atlas tile already holds the full shading.
            // A value left from an earlier paint would tint it twice.
            giShaded = false;
        }

        // Stage this triangle's aerial-perspective blend so the flat ramp bakes
        // it into its output: ramp output × (1−f) + sky × f.
        if (!useLightmap && Atmosphere.enabled()) {
            final float f = Atmosphere.factor(getZ(renderBuffer));
            // The sky colour is only fetched when there is some haze. A null sky means no blend
            // for this triangle.
            final Color sky = f > 0f ? Atmosphere.targetColor(renderBuffer.lightingManager) : null;
            if (sky == null) {
                hazed = false;
            } else if (giShaded) {
                // GI path: scale the bounce shade by (1−f).
                final float inv = 1f - f;
                // With f = 0.25, the bounce shade is scaled by 0.75 and a quarter of the sky
                // colour is added.
                setHaze(giShadeR * inv, giShadeG * inv, giShadeB * inv,
                        sky.r * f, sky.g * f, sky.b * f);
            } else {
                // Equal-shade ramp: feed it white × (1−f).
                final float inv = 255f * (1f - f);
                // With f = 0.25 the white level is 255 × 0.75 = 191.25, and sky × 0.25 is added on
                // top.
                setHaze(inv, inv, inv, sky.r * f, sky.g * f, sky.b * f);
            }
        } else {
            // Reset on every path that does not blend, so haze staged for a previous triangle
            // never carries over.
            hazed = false;
        }

        if (clip >= 0) {
            // The triangle was clipped: paint the clip polygon as a fan of flat
            // sub-triangles, using the stored camera z of each clip vertex.
            final int count = block.clipCount(slot, index);
            final double[] store = block.clipStore(slot);
            loadClipVertex(screen[0], uvs[0], store, clip);
            // Fan around clip vertex 0. For count vertices this paints count − 2 sub-triangles,
            // and nothing when count < 3. Each clip vertex takes 7 doubles: camera z at +2, uv at
            // +3 and +4, screen x and y at +5 and +6.
            for (int i = 1; i + 1 < count; i++) {
                loadClipVertex(screen[1], uvs[1], store, clip + i * TriangleMeshBlock.CLIP_STRIDE);
                loadClipVertex(screen[2], uvs[2], store, clip + (i + 1) * TriangleMeshBlock.CLIP_STRIDE);
                final double dx01 = screen[0].x - screen[1].x;
                final double dy01 = screen[0].y - screen[1].y;
                final double dx02 = screen[0].x - screen[2].x;
                final double dy02 = screen[0].y - screen[2].y;
                final double dx12 = screen[1].x - screen[2].x;
                final double dy12 = screen[1].y - screen[2].y;
                // Clipped pieces have no stored screen perimeter, so it is measured here from the
                // sub-triangle's own screen edges.
                final double visPerimeter = Math.sqrt(dx01 * dx01 + dy01 * dy01)
                        + Math.sqrt(dx02 * dx02 + dy02 * dy02)
                        + Math.sqrt(dx12 * dx12 + dy12 * dy12);
                // Clipped triangles always use the albedo texture, even when a lightmap exists,
                // because useLightmap requires clip < 0.
                paintFlat(renderBuffer, block.texture(index), block.backfaceCull(),
                        screen[0], screen[1], screen[2],
                        uvs[0], uvs[1], uvs[2],
                        store[clip + 2], store[clip + i * TriangleMeshBlock.CLIP_STRIDE + 2],
                        store[clip + (i + 1) * TriangleMeshBlock.CLIP_STRIDE + 2],
                        visPerimeter, block.clipUvPerimeter(slot, clip));
            }
            // Stops the unclipped path below from painting the whole triangle over the fan.
            return;
        }

        block.loadScreenVertex(screen[0], uvs[0], slot, index, 0, renderBuffer);
        block.loadScreenVertex(screen[1], uvs[1], slot, index, 1, renderBuffer);
        block.loadScreenVertex(screen[2], uvs[2], slot, index, 2, renderBuffer);
        if (useLightmap) {
            // Textured through its lighting-atlas tile. UV is mapped here at
            // paint time from the unit corner coords.
            final int w = lightmap.width;
            final int h = lightmap.height;
            // Unit corner coords are scaled to tile texels. cornerU 0.5 on a 32-wide tile gives u
            // = 16.
            for (int k = 0; k < 3; k++) {
                uvs[k].x = lightmap.cornerU[k] * w;
                uvs[k].y = lightmap.cornerV[k] * h;
            }
            paintFlat(renderBuffer, lightmap.shownTexture(), block.backfaceCull(),
                screen[0], screen[1], screen[2], uvs[0], uvs[1], uvs[2],
                block.camZ(slot, index, 0), block.camZ(slot, index, 1),
                block.camZ(slot, index, 2), block.screenPerim(slot, index),
                lightmap.uvPerimeter());
            return;
        }
        paintFlat(renderBuffer, block.texture(index), block.backfaceCull(),
                screen[0], screen[1], screen[2], uvs[0], uvs[1], uvs[2],
                block.camZ(slot, index, 0), block.camZ(slot, index, 1),
                block.camZ(slot, index, 2), block.screenPerim(slot, index),
                block.uvPerimeter(index));
    }

    private void loadClipVertex(final Point2D screen, final Point2D uv,
                                final double[] store, final int entry) {
        screen.x = store[entry + 5];
        screen.y = store[entry + 6];
        uv.x = store[entry + 3];
        uv.y = store[entry + 4];
    }
}
