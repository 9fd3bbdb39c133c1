/*
 * Rasterizes a textured triangle into a RenderingContext's pixel and depth arrays. paint first
 * sets or clears this polygon's haze from the Atmosphere settings, then clips and
 * fan-triangulates. paintTriangle projects each resulting triangle, reports mouse hits with a
 * texture coordinate, and sends SDF textures to paintSdf and all other textures to paintFlat. Both
 * paths choose affine or perspective-correct mapping from a texel-span-times-depth-ratio test,
 * walk scanlines with three per-thread edge interpolators, and fill spans that depth-test against
 * 1/z and blend by alpha. Haze and GI tint are instance state read while spans are filled, and the
 * depth-pass number decides which textures draw and whether depth is written.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Polygon;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.Vertex;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.Atmosphere;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import eu.obvevel.aukio.e3d.renderer.raster.texture.TextureBitmap;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Polygon rendered with texture.
 */
public class TexturedTriangle extends AbstractCoordinateShape {

    /**
     * One set of three affine edge interpolators per thread, reused by every triangle that thread
     * rasterizes, so no edge objects are allocated per triangle. The paint methods fill index 0
     * with edge 1-2, index 1 with edge 1-3 and index 2 with edge 2-3. Because the set is shared on
     * a thread, one triangle must finish its scanlines before that thread starts the next.
     */
    private static final ThreadLocal<PolygonBorderInterpolator[]> INTERPOLATORS =
        ThreadLocal.withInitial(() -> new PolygonBorderInterpolator[]{
            new PolygonBorderInterpolator(),
            new PolygonBorderInterpolator(),
            new PolygonBorderInterpolator()
        });

    /**
     * Per-thread set of three perspective edge interpolators, kept apart from the affine set so
     * each path has its own objects. Each carries su/sv/sw (u/z, v/z, 1/z) and zw along one edge,
     * using the same 1-2, 1-3, 2-3 index order.
     */
    private static final ThreadLocal<PerspectiveBorderInterpolator[]> PERSPECTIVE_INTERPOLATORS =
        ThreadLocal.withInitial(() -> new PerspectiveBorderInterpolator[]{
            new PerspectiveBorderInterpolator(),
            new PerspectiveBorderInterpolator(),
            new PerspectiveBorderInterpolator()
        });

    /**
     * Longest run of pixels between exact perspective divides in the span fillers. It is used when
     * the estimated curvature is below 1/512; stronger curvature shrinks the block to 8, 4, 2 or 1
     * pixels.
     */
    private static final int PERSPECTIVE_CORRECTION_INTERVAL = 16;

    /**
     * Camera-space Z below which perspective correction is not attempted, to avoid
     * dividing by values close to zero.
     */
    private static final double PERSPECTIVE_MIN_Z = 0.001;

    /**
     * Non-linear distance-to-coverage exponent for SDF edges (1.0 = linear coverage).
     *
     * <p>0 (default) = automatic: derived from the on-screen footprint, never below 0.75.
     * Set e.g. {@code -De3d.sdf.gamma=0.7} for a manual value.</p>
     */
    private static final double SDF_GAMMA =
        Double.parseDouble(System.getProperty("e3d.sdf.gamma", "0"));

    /**
     * SDF edge sharpening: when the footprint exceeds 1 texel per pixel, the
     * anti-aliasing band is narrowed by this factor. Tunable at runtime via
     * {@code -De3d.sdf.sharpen} (1.0 = off).
     */
    private static final double SDF_SHARPEN =
        Double.parseDouble(System.getProperty("e3d.sdf.sharpen", "2"));

    /**
     * {@code -De3d.sdf.debug=true}: print SDF rasterization decisions (perspective vs
     * flat, footprint, aaK) whenever they change noticeably.
     */
    private static final boolean SDF_DEBUG =
        Boolean.getBoolean("e3d.sdf.debug");

    /**
     * Last perspective choice and footY printed by the SDF debug output. These are plain static
     * fields shared by every triangle and thread, read and written only when SDF_DEBUG is set.
     * footY starts at -1, and footprints are never negative, so the first SDF triangle always
     * prints.
     */
    private static boolean sdfDebugLastPerspective;
    private static double sdfDebugLastFootY = -1;

    /**
     * Runtime switch for the perspective-correct texturing path. {@code false} renders
     * every textured polygon through affine mapping. {@code volatile}: may be written
     * from one thread and read from rendering threads.
     */
    private static volatile boolean perspectiveCorrectionEnabled = true;

    /**
     * Sets the global switch for every instance. paintFlat and paintSdf read this volatile field
     * once per triangle, so the change takes effect at their next triangle.
     */
    public static void setPerspectiveCorrectionEnabled(boolean enabled) {
        perspectiveCorrectionEnabled = enabled;
    }

    public static boolean isPerspectiveCorrectionEnabled() {
        return perspectiveCorrectionEnabled;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    /**
     * Volatile, so a texture swapped by setTexture is seen by rendering threads. paintTriangle
     * reads it once into a local for mipmap and SDF selection, while the span fillers read its
     * wrap flag from the field again.
     */
    private volatile Texture texture;

    /**
     * Starts from the e3d.backface system property, which is false unless that property is set to
     * "true". Only paintFlat reads it, so SDF textures are drawn whichever way they face.
     */
    private boolean backfaceCulling = Boolean.getBoolean("e3d.backface");

    /**
     * Global-illumination tint: when enabled, each sampled texel's RGB is multiplied
     * by this color (0..255 scale).
     */
    float giShadeR, giShadeG, giShadeB;
    /**
     * The tint is checked per texel only when hazed is false. When haze is on, paint has already
     * folded the tint into the haze multipliers, so shadeGi is never applied on top of shadeHaze.
     */
    volatile boolean giShaded;

    /**
     * Components use the 0..255 scale: 255 leaves a channel unchanged and 128 roughly halves it.
     * The three floats are written before the volatile flag, so a thread that reads giShaded as
     * true also sees these values.
     */
    public void setGiShade(float r, float g, float b) {
        giShadeR = r;
        giShadeG = g;
        giShadeB = b;
        giShaded = true;
    }

    /**
     * Only drops the flag. The stored tint values stay, but they are used again only after another
     * setGiShade.
     */
    public void clearGiShade() {
        giShaded = false;
    }

    /** Multiplies one packed ARGB texel by the GI tint; alpha unchanged. */
    private int shadeGi(int texel) {
        // Example: a red byte of 200 with giShadeR 128 gives 200 * 128 / 255 = 100.39, truncated
        // to 100. A tint above 255 brightens a channel, and Math.min caps the result at 255.
        int r = Math.min(255, (int) ((texel >> 16 & 255) * giShadeR / 255f));
        int g = Math.min(255, (int) ((texel >> 8 & 255) * giShadeG / 255f));
        int b = Math.min(255, (int) ((texel & 255) * giShadeB / 255f));
        // The source alpha bits are kept, so the span filler's opacity test still sees the texel's
        // own alpha.
        return texel & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Per-polygon atmospheric haze: distant faces fade toward the sky color. Applied
     * per sampled texel on R/G/B (alpha untouched).
     */
    float hazeMulR, hazeMulG, hazeMulB, hazeAddR, hazeAddG, hazeAddB;
    /**
     * paint sets or clears this flag at the start of every call, before any span is drawn, so it
     * follows the current Atmosphere factor for this polygon.
     */
    boolean hazed;

    /**
     * Public callers may set haze, but paint overwrites these values from the Atmosphere settings
     * on its next call.
     */
    public void setHaze(float mulR, float mulG, float mulB,
                        float addR, float addG, float addB) {
        hazeMulR = mulR;
        hazeMulG = mulG;
        hazeMulB = mulB;
        hazeAddR = addR;
        hazeAddG = addG;
        hazeAddB = addB;
        hazed = true;
    }

    public void clearHaze() {
        hazed = false;
    }

    /** Per-texel haze blend: color * mult + add (already scaled by the atmosphere factor). */
    private int shadeHaze(int texel) {
        // Example with factor f = 0.25, no GI tint and a sky red of 200: mulR = 191.25 and addR =
        // 50. A texel red of 100 then becomes 100 * 191.25 / 255 + 50 = 75 + 50 = 125, a quarter
        // of the way toward the sky color.
        int r = Math.min(255, (int) ((texel >> 16 & 255) * hazeMulR / 255f + hazeAddR));
        int g = Math.min(255, (int) ((texel >> 8 & 255) * hazeMulG / 255f + hazeAddG));
        int b = Math.min(255, (int) ((texel & 255) * hazeMulB / 255f + hazeAddB));
        return texel & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * {@code -De3d.prof=true} profiling counters: triangles reaching the rasterizer,
     * back-facing and tiny ones, off-screen ones, spans and pixels drawn.
     */
    private static final boolean PROF = Boolean.getBoolean("e3d.prof");
    /**
     * Public counters shared by all instances and threads. AtomicLong keeps increments from
     * concurrent render threads from being lost, and the counters move only when PROF is set.
     */
    public static final AtomicLong PROF_TRIS = new AtomicLong();
    public static final AtomicLong PROF_BACKFACE = new AtomicLong();
    public static final AtomicLong PROF_OFFY = new AtomicLong();
    public static final AtomicLong PROF_TINY = new AtomicLong();
    public static final AtomicLong PROF_SPANS = new AtomicLong();
    public static final AtomicLong PROF_PIXELS = new AtomicLong();

    /**
     * Zeroes the six counters one after another, not as a single atomic step.
     */
    public static void profReset() {
        PROF_TRIS.set(0);
        PROF_BACKFACE.set(0);
        PROF_OFFY.set(0);
        PROF_TINY.set(0);
        PROF_SPANS.set(0);
        PROF_PIXELS.set(0);
    }

    /**
     * Total length of 3 edges of the triangle in texture space:
     * vertex1 -> vertex2, vertex1 -> vertex3, vertex2 -> vertex3
     */
    private double totalTextureDistance;

    /**
     * Create triangle with texture
     *
     * @param vertex1 first vertex
     * @param vertex2 second vertex
     * @param vertex3 third vertex
     * @param texture texture to use
     */
    public TexturedTriangle(final Vertex vertex1, final Vertex vertex2,
                            final Vertex vertex3, final Texture texture) {
        // The texture distance needs the vertices, so it is computed only after the super
        // constructor has stored them in vertices.
        super(vertex1, vertex2, vertex3);
        this.texture = texture;
        computeTotalTextureDistance();
    }

    /**
     * Creates a triangle without vertices; subclasses supply the geometry.
     */
    protected TexturedTriangle(final Texture texture) {
        super(0); // empty vertices
        this.texture = texture;
        // With no vertices there is nothing to measure, so the distance is set to 1 instead of
        // being computed. This keeps the scale-factor division in paintTriangle finite. Subclasses
        // that add vertices call refreshTextureDistance.
        this.totalTextureDistance = 1;
    }

    /**
     * Recompute the texture distance; for subclasses that change vertices
     * after construction.
     */
    protected final void refreshTextureDistance() {
        // Must be called after a subclass adds vertices or changes their texture coordinates,
        // because mipmap selection divides the on-screen edge length by this cached sum.
        computeTotalTextureDistance();
    }

    private void computeTotalTextureDistance() {
        // Sums the three edge lengths in texture coordinates. Example: UVs (0,0), (4,0) and (0,3)
        // give 4 + 3 + 5 = 12. The sum is 0 when all three coordinates coincide.
        totalTextureDistance = vertices.get(0).textureCoordinate.getDistanceTo(vertices.get(1).textureCoordinate);
        totalTextureDistance += vertices.get(0).textureCoordinate.getDistanceTo(vertices.get(2).textureCoordinate);
        totalTextureDistance += vertices.get(1).textureCoordinate.getDistanceTo(vertices.get(2).textureCoordinate);
    }

    /**
     * Fill one horizontal span between two triangle edges with perspective-correct
     * texturing and depth testing.
     */
    private void drawHorizontalLinePerspectiveZ(final PerspectiveBorderInterpolator line1,
                                                final PerspectiveBorderInterpolator line2, final int y,
                                                final RenderingContext renderBuffer,
                                                final TextureBitmap textureBitmap) {
        // Both edges are moved to this scanline first, so the getters below return this row's x
        // and its interpolated su/sv/sw/zw values.
        line1.setCurrentY(y);
        line2.setCurrentY(y);

        int x1 = line1.getX();
        int x2 = line2.getX();

        final double su1;
        final double sv1;
        final double sw1;
        final double zw1;
        final double su2;
        final double sv2;
        final double sw2;
        final double zw2;
        // The two edges may arrive in either left/right order, so their values are paired with the
        // smaller x. Swapping only x would interpolate the span backwards.
        if (x1 <= x2) {
            su1 = line1.getSU();
            sv1 = line1.getSV();
            sw1 = line1.getSW();
            zw1 = line1.getZW();
            su2 = line2.getSU();
            sv2 = line2.getSV();
            sw2 = line2.getSW();
            zw2 = line2.getZW();
        } else {
            final int tmp = x1;
            x1 = x2;
            x2 = tmp;
            su1 = line2.getSU();
            sv1 = line2.getSV();
            sw1 = line2.getSW();
            zw1 = line2.getZW();
            su2 = line1.getSU();
            sv2 = line1.getSV();
            sw2 = line1.getSW();
            zw2 = line1.getZW();
        }

        // realWidth and realX1 keep the unclipped span, so the per-pixel steps are the same as
        // before clipping. The start values are then advanced by the number of clipped-off pixels.
        // Example: a span from 10 to 30 clipped at renderMinX 15 starts at su1 + 5 * dsu.
        final double realWidth = x2 - x1;
        final double realX1 = x1;
        if (x1 < renderBuffer.renderMinX) {
            x1 = renderBuffer.renderMinX;
        }
        // renderMaxX is exclusive: the loop writes pixels x1 through x2 - 1.
        if (x2 >= renderBuffer.renderMaxX) {
            x2 = renderBuffer.renderMaxX;
        }

        final int span = x2 - x1;
        // Clipping only narrows a span, so a zero unclipped width always ends up here. Returning
        // here also means the step divisions below never divide by a zero realWidth.
        if (span <= 0) {
            return;
        }
        if (PROF) {
            PROF_SPANS.incrementAndGet();
            PROF_PIXELS.addAndGet(span);
        }

        // Row-major index into both the pixel and depth arrays, advanced by one per pixel.
        int renderBufferOffset = y * renderBuffer.width + x1;

        final double dsu = (su2 - su1) / realWidth;
        final double dsv = (sv2 - sv1) / realWidth;
        final double dsw = (sw2 - sw1) / realWidth;
        final double dzw = (zw2 - zw1) / realWidth;
        double su = su1 + dsu * (x1 - realX1);
        double sv = sv1 + dsv * (x1 - realX1);
        double sw = sw1 + dsw * (x1 - realX1);
        double zw = zw1 + dzw * (x1 - realX1);

        final int[] texPixels = textureBitmap.pixels;
        final int texW = textureBitmap.width;
        final int texH = textureBitmap.height;
        final int texWMinus1 = texW - 1;
        final int texHMinus1 = texH - 1;
        final int[] renderBufferPixels = renderBuffer.pixels;
        final float[] depth = renderBuffer.depth;
        // Depth pass 2 tests depth but never writes it.
        final boolean writeDepth = renderBuffer.depthPass != 2;
        // Wrap is read from the instance's texture field. When that field is null or wrap is
        // false, out-of-range texels are clamped to the bitmap edge.
        final boolean wrap = texture != null && texture.wrap;

        // Adaptive perspective correction: the exact perspective divide is done only
        // at block boundaries, texture coordinates are interpolated linearly inside a
        // block. The block length is chosen from an estimate of how strongly the
        // perspective curve bends over this span (texel rate times relative depth change).
        final double ue1 = su1 / sw1;
        // Texel coordinates at the two span ends, recovered by dividing u/z and v/z by the
        // interpolated 1/z.
        final double ue2 = su2 / sw2;
        final double ve1 = sv1 / sw1;
        final double ve2 = sv2 / sw2;
        // Ratio of the larger to the smaller end 1/z, never below 1. It scales the span's average
        // texel rate up when depth varies across the span.
        final double wRatio = Math.max(sw1, sw2) / Math.min(sw1, sw2);
        final double texelRate =
                Math.max(Math.abs(ue2 - ue1), Math.abs(ve2 - ve1)) / realWidth * wRatio;
        final double k = Math.abs(dsw) / Math.min(sw1, sw2); // relative depth change per pixel
        final double curvature = texelRate * k;
        // Example: texelRate 0.5 and k 0.01 give curvature 0.005. That is at least 1/512 (about
        // 0.00195) but below 1/128 (about 0.0078), so blocks are 8 pixels long.
        final int interval =
                curvature < 1.0 / 512 ? PERSPECTIVE_CORRECTION_INTERVAL : curvature < 1.0 / 128 ? 8
                        : curvature < 1.0 / 32 ? 4 : curvature < 1.0 / 8 ? 2 : 1;
        final double invInterval = 1.0 / interval;
        // Exact texture coordinates at the first pixel. Each block ends by setting tx/ty to the
        // exact values at its far end, so error from linear stepping does not build up from block
        // to block.
        final double invW = 1.0 / sw;
        double tx = su * invW;
        double ty = sv * invW;

        for (int done = 0; done < span; ) {
            // The last block may be shorter than interval; it still ends exactly one past the
            // span's last pixel.
            final int block = Math.min(interval, span - done);
            done += block;
            // su/sv/sw jump to the far end of the block and are divided exactly there. Pixels
            // inside the block are stepped linearly between the two exact points.
            su += dsu * block;
            sv += dsv * block;
            sw += dsw * block;
            final double invWNext = 1.0 / sw;
            final double txNext = su * invWNext;
            final double tyNext = sv * invWNext;
            // Full blocks reuse the precomputed reciprocal; only the shorter tail block needs its
            // own division.
            final double invBlock = block == interval ? invInterval : 1.0 / block;
            final double txStep = (txNext - tx) * invBlock;
            final double tyStep = (tyNext - ty) * invBlock;

            for (int i = 0; i < block; i++) {
                // The depth buffer holds 1/z, where larger means nearer. Multiplying the margin by
                // zw * zw turns a fixed margin in z units into 1/z units, since d(1/z) = dz / z^2.
                // This lets a coplanar surface drawn later still pass the test.
                if (zw > depth[renderBufferOffset] - RenderingContext.DEPTH_MARGIN_DZ * zw * zw) {
                    // The cast truncates toward zero. In wrap mode floorMod then folds negatives
                    // back into range, e.g. -3 with width 64 gives 61.
                    int itx = (int) tx;
                    int ity = (int) ty;
                    if (wrap) {
                        itx = Math.floorMod(itx, texW);
                        ity = Math.floorMod(ity, texH);
                    } else {
                        // Without wrap, coordinates are clamped to the edge texels, so UVs outside
                        // the bitmap repeat the border texel.
                        if (itx < 0) {
                            itx = 0;
                        } else if (itx > texWMinus1) {
                            itx = texWMinus1;
                        }
                        if (ity < 0) {
                            ity = 0;
                        } else if (ity > texHMinus1) {
                            ity = texHMinus1;
                        }
                    }

                    // Haze takes priority over the GI tint, because paint has already folded the
                    // tint into the haze multipliers when both are active.
                    final int sampledPixel = texPixels[ity * texW + itx];
                    final int srcPixel = hazed ? shadeHaze(sampledPixel)
                            : giShaded ? shadeGi(sampledPixel) : sampledPixel;
                    int srcAlpha = (srcPixel >> 24) & 0xFF;
                    // An opaque texel overwrites the color, and outside pass 2 it also writes
                    // depth.
                    if (srcAlpha == 255) {
                        // Fully opaque: skip blending.
                        renderBufferPixels[renderBufferOffset] = srcPixel;
                        if (writeDepth) {
                            depth[renderBufferOffset] = (float) zw;
                        }
                    } else if (srcAlpha != 0) {
                        final int destPixel = renderBufferPixels[renderBufferOffset];

                        final int destR = (destPixel >> 16) & 0xFF;
                        final int destG = (destPixel >> 8) & 0xFF;
                        final int destB = destPixel & 0xFF;

                        final int srcR = (srcPixel >> 16) & 0xFF;
                        final int srcG = (srcPixel >> 8) & 0xFF;
                        final int srcB = srcPixel & 0xFF;

                        // Integer blend toward the source by srcAlpha / 256, with an extra -dest
                        // term in the numerator. Example: dest 100, src 200, alpha 128 gives
                        // (12800 - 100) >> 8 = 49, so the result is 149.
                        final int r = destR + ((srcAlpha * (srcR - destR) - destR) >> 8);
                        final int g = destG + ((srcAlpha * (srcG - destG) - destG) >> 8);
                        final int b = destB + ((srcAlpha * (srcB - destB) - destB) >> 8);

                        // Blended pixels are stored with alpha bits 0 and never write depth, so
                        // partly transparent surfaces do not hide geometry drawn behind them
                        // later.
                        renderBufferPixels[renderBufferOffset] = (r << 16) | (g << 8) | b;
                    }
                }
                tx += txStep;
                ty += tyStep;
                zw += dzw;
                renderBufferOffset++;
            }
            tx = txNext;
            ty = tyNext;
        }
    }

    @Override
    public void paint(final RenderingContext renderBuffer) {
        // Haze is decided once per call from this polygon's depth, before clipping, so every fan
        // triangle shares the same haze setting.
        if (Atmosphere.enabled()) {
            final float f = Atmosphere.factor(getZ(renderBuffer));
            // A factor of 0 or a null sky color means no haze for this polygon.
            final Color sky = f > 0f ? Atmosphere.targetColor(renderBuffer.lightingManager) : null;
            if (sky == null) {
                hazed = false;
            } else {
                // The haze multiplier includes the GI tint when one is set.
                setHaze(giShaded ? giShadeR * (1 - f) : 255f * (1 - f),
                        giShaded ? giShadeG * (1 - f) : 255f * (1 - f),
                        giShaded ? giShadeB * (1 - f) : 255f * (1 - f),
                        sky.r * f, sky.g * f, sky.b * f);
            }
        } else {
            hazed = false;
        }
        // A null result means no clipping was needed, and the shape's own three vertices are drawn
        // directly.
        List<Vertex> clipped = clippedVertices(renderBuffer);
        if (clipped == null) {
            paintTriangle(renderBuffer, vertices.get(0), vertices.get(1), vertices.get(2));
            return;
        }
        // Clipping may produce a convex polygon; fan-triangulate it.
        for (int i = 1; i + 1 < clipped.size(); i++) {
            // Fan from the first clipped vertex: a pentagon v0..v4 becomes (v0,v1,v2), (v0,v2,v3)
            // and (v0,v3,v4). With fewer than three vertices the loop draws nothing.
            paintTriangle(renderBuffer, clipped.get(0), clipped.get(i), clipped.get(i + 1));
        }
    }

    private void paintTriangle(final RenderingContext renderBuffer, final Vertex vertex1,
                               final Vertex vertex2, final Vertex vertex3) {

        // get screen coordinates for all of the 3 vertices.
        final Point2D projectedPoint1 = vertex1.onScreenCoordinate(renderBuffer);
        final Point2D projectedPoint2 = vertex2.onScreenCoordinate(renderBuffer);
        final Point2D projectedPoint3 = vertex3.onScreenCoordinate(renderBuffer);

        // Hit testing runs before the row-range check, so a triangle whose rows fall outside the
        // render region can still be reported under the mouse.
        if (mouseInteractionController != null && renderBuffer.getMouseEvent() != null) {
            if (Polygon.pointWithinPolygon(renderBuffer.getMouseEvent().coordinate,
                    projectedPoint1, projectedPoint2, projectedPoint3)) {
                // uv is expressed in the vertices' texture coordinates, not in mipmap texels.
                double[] uv = textureCoordinateAt(renderBuffer.getMouseEvent().coordinate,
                        projectedPoint1, projectedPoint2, projectedPoint3,
                        vertex1, vertex2, vertex3, renderBuffer);
                renderBuffer.setCurrentObjectUnderMouseCursor(mouseInteractionController, uv[0], uv[1]);
            }
        }

        if (renderBuffer.developerTools != null &&
                renderBuffer.developerTools.showPolygonBorders) {

            // showBorders outlines the shape's first three vertices rather than the triangle
            // passed in, so for a clipped fan the same outline is drawn once per fan triangle.
            showBorders(renderBuffer);
        }

        final double y1 = projectedPoint1.y;
        final double y2 = projectedPoint2.y;
        final double y3 = projectedPoint3.y;

        // Only whole rows between the extremes are drawn. Example: y from 2.3 to 7.8 covers rows 3
        // through 7.
        int yTop = (int) Math.ceil(Math.min(y1, Math.min(y2, y3)));
        if (yTop < 0) {
            yTop = 0;
        }
        int yBottom = (int) Math.floor(Math.max(y1, Math.max(y2, y3)));
        // Rows are clamped first to the buffer height and then to the render region, where
        // renderMaxY is exclusive.
        if (yBottom >= renderBuffer.height) {
            yBottom = renderBuffer.height - 1;
        }

        // honor the render region
        yTop = Math.max(yTop, renderBuffer.renderMinY);
        yBottom = Math.min(yBottom, renderBuffer.renderMaxY - 1);
        // A triangle whose rows lie entirely outside the region is counted as off-screen and
        // skipped.
        if (yTop > yBottom) {
            if (PROF) {
                PROF_OFFY.incrementAndGet();
            }
            return;
        }

        // The volatile field is read once, so the SDF check and the mipmap choice use the same
        // texture.
        final Texture texture = this.texture;

        double edge12 = projectedPoint1.getDistanceTo(projectedPoint2);
        double edge13 = projectedPoint1.getDistanceTo(projectedPoint3);
        double edge23 = projectedPoint2.getDistanceTo(projectedPoint3);

        final double totalVisibleDistance = edge12 + edge13 + edge23;
        // +20% safety margin for mip-map selection.
        final double scaleFactor = totalVisibleDistance / totalTextureDistance * 1.2;

        // SDF textures go to their own rasterizer, which skips backface culling and applies only
        // its own pass-1 check.
        if (texture.isSdf()) {
            paintSdf(yTop, yBottom, renderBuffer, texture, projectedPoint1, projectedPoint2,
                projectedPoint3, scaleFactor, vertex1, vertex2, vertex3);
            return;
        }

        // The camera-space z of each vertex feeds the perspective test and the per-vertex 1/z
        // depth values.
        paintFlat(renderBuffer, texture, backfaceCulling, projectedPoint1,
                projectedPoint2, projectedPoint3,
                vertex1.textureCoordinate, vertex2.textureCoordinate,
                vertex3.textureCoordinate,
                vertex1.transformedCoordinate(renderBuffer).z, vertex2.transformedCoordinate(renderBuffer).z,
                vertex3.transformedCoordinate(renderBuffer).z,
                totalVisibleDistance, totalTextureDistance);
    }

    /**
     * Paints a triangle with a standard (non-SDF) texture, choosing between
     * perspective-correct and affine texture mapping.
     *
     * @param totalVisibleDistance      the <i>visible</i> length of the 3 edges.
     * @param totalTextureDistance      the <i>texture</i> length of the 3 edges.
     *                                  See {@link Texture#getMipmapForScale(double)}.
     */
    void paintFlat(final RenderingContext renderBuffer, final Texture texture,
                   final boolean backfaceCulling,
                   final Point2D projectedPoint1, final Point2D projectedPoint2,
                   final Point2D projectedPoint3,
                   final Point2D texturePoint1, final Point2D texturePoint2,
                   final Point2D texturePoint3,
                   final double vertexZ1, final double vertexZ2, final double vertexZ3,
                   final double totalVisibleDistance, final double totalTextureDistance) {

        // Opaque textures draw only in depth pass 1, alpha textures only in the other passes.
        final boolean alphaClass = texture.isSdf() || texture.hasAlpha;
        // Any pass number other than 1, including pass 2 where depth is read-only, draws alpha and
        // SDF textures.
        if ((renderBuffer.depthPass == 1) == alphaClass) {
            return;
        }

        if (PROF) {
            PROF_TRIS.incrementAndGet();
            // The same signed-area test as the culling below. Non-negative area is counted as
            // back-facing whether or not culling is on.
            if ((projectedPoint2.x - projectedPoint1.x) * (projectedPoint3.y - projectedPoint1.y)
                    - (projectedPoint3.x - projectedPoint1.x) * (projectedPoint2.y - projectedPoint1.y) >= 0) {
                PROF_BACKFACE.incrementAndGet();
            }
            // tiny = screen-space bounding box smaller than 4 px
            final double bw = Math.max(projectedPoint1.x, Math.max(projectedPoint2.x, projectedPoint3.x))
                    - Math.min(projectedPoint1.x, Math.min(projectedPoint2.x, projectedPoint3.x));
            final double bh = Math.max(projectedPoint1.y, Math.max(projectedPoint2.y, projectedPoint3.y))
                    - Math.min(projectedPoint1.y, Math.min(projectedPoint2.y, projectedPoint3.y));
            // This compares the area of the box, not its sides: a 10 by 0.3 sliver has area 3 and
            // counts as tiny.
            if (bw * bh < 4) {
                PROF_TINY.incrementAndGet();
            }
        }

        if (backfaceCulling) {
            // twice the signed face area; only its sign matters here.
            final double signedArea = (projectedPoint2.x - projectedPoint1.x) * (projectedPoint3.y - projectedPoint1.y)
                    - (projectedPoint3.x - projectedPoint1.x) * (projectedPoint2.y - projectedPoint1.y);
            // Zero-area triangles are culled along with back faces. Only negative signed area, one
            // winding order in screen space, is drawn.
            if (signedArea >= 0) {
                return;
            }
        }

        final double y1 = projectedPoint1.y;
        final double y2 = projectedPoint2.y;
        final double y3 = projectedPoint3.y;

        // The row range is recomputed here because paintFlat receives none from its caller.
        int yTop = (int) Math.ceil(Math.min(y1, Math.min(y2, y3)));
        if (yTop < 0) {
            yTop = 0;
        }
        int yBottom = (int) Math.floor(Math.max(y1, Math.max(y2, y3)));
        if (yBottom >= renderBuffer.height) {
            yBottom = renderBuffer.height - 1;
        }

        // honor the render region
        yTop = Math.max(yTop, renderBuffer.renderMinY);
        yBottom = Math.min(yBottom, renderBuffer.renderMaxY - 1);
        if (yTop > yBottom) {
            if (PROF) {
                PROF_OFFY.incrementAndGet();
            }
            return;
        }

        if (texture.isSdf()) {
            // This check is reached only outside pass 1, since the pass filter above already
            // returns for SDF textures in pass 1.
            throw new IllegalStateException("SDF textures are not supported in mesh blocks");
        }

        // Passed to getMipmapForScale to pick the bitmap. Example: 120 pixels of on-screen
        // perimeter over 60 texture units gives 2.4.
        final double scaleFactor = totalVisibleDistance / totalTextureDistance * 1.2;

        // Select appropriate MIP-MAP level.
        final TextureBitmap mipmap = texture.getMipmapForScale(scaleFactor);

        // Perspective mapping needs every vertex to lie farther than PERSPECTIVE_MIN_Z in front of
        // the camera. Otherwise, or when the global switch is off, the triangle is drawn affinely.
        if (perspectiveCorrectionEnabled
                && vertexZ1 > PERSPECTIVE_MIN_Z
                && vertexZ2 > PERSPECTIVE_MIN_Z
                && vertexZ3 > PERSPECTIVE_MIN_Z) {
            final double mf = mipmap.multiplicationFactor;
            final double tu1 = texturePoint1.x * mf;
            final double tv1 = texturePoint1.y * mf;
            final double tu2 = texturePoint2.x * mf;
            final double tv2 = texturePoint2.y * mf;
            final double tu3 = texturePoint3.x * mf;
            final double tv3 = texturePoint3.y * mf;
            // Largest u or v extent of any edge, measured in texels of the chosen mip level.
            final double texelSpan = Math.max(Math.max(Math.abs(tu2 - tu1), Math.abs(tv2 - tv1)),
                    Math.max(Math.max(Math.abs(tu3 - tu1), Math.abs(tv3 - tv1)),
                            Math.max(Math.abs(tu3 - tu2), Math.abs(tv3 - tv2))));
            final double zMin = Math.min(vertexZ1, Math.min(vertexZ2, vertexZ3));
            final double zMax = Math.max(vertexZ1, Math.max(vertexZ2, vertexZ3));
            // Affine mapping is good enough when the texel span times the depth
            // variation stays small.
            if (texelSpan * (zMax / zMin - 1.0) < 2.0) {
                // Worked case: texelSpan 20 with z from 10 to 10.5 gives 20 * 0.05 = 1, which is
                // under 2, so the triangle is drawn affinely. With z from 10 to 12 the product is
                // 4, and perspective mapping is used.
                paintAffine(yTop, yBottom, mipmap, renderBuffer, projectedPoint1,
                        projectedPoint2, projectedPoint3,
                        texturePoint1, texturePoint2, texturePoint3,
                        vertexZ1, vertexZ2, vertexZ3);
                return;
            }

            // Precompute per-vertex terms: U/V scaled by the selected mip-map,
            // divided by Z for perspective-correct interpolation.
            // u/z, v/z and 1/z are linear in screen space. The span code recovers u = su/sw for
            // each pixel.
            final double sw1 = 1.0 / vertexZ1;
            final double sw2 = 1.0 / vertexZ2;
            final double sw3 = 1.0 / vertexZ3;
            // Texture coordinates are scaled by the mip factor before the divide, so su / sw gives
            // texels of the selected bitmap directly.
            final double su1 = texturePoint1.x * mf * sw1;
            final double sv1 = texturePoint1.y * mf * sw1;
            final double su2 = texturePoint2.x * mf * sw2;
            final double sv2 = texturePoint2.y * mf * sw2;
            final double su3 = texturePoint3.x * mf * sw3;
            final double sv3 = texturePoint3.y * mf * sw3;

            // The thread's reused perspective interpolators; their state is overwritten here for
            // this triangle.
            PerspectiveBorderInterpolator[] perspectiveInterpolators =
                    PERSPECTIVE_INTERPOLATORS.get();
            PerspectiveBorderInterpolator pbi1 = perspectiveInterpolators[0];
            PerspectiveBorderInterpolator pbi2 = perspectiveInterpolators[1];
            PerspectiveBorderInterpolator pbi3 = perspectiveInterpolators[2];

            // Each interpolator carries one edge together with the su/sv/sw values at both of its
            // endpoints.
            pbi1.setPoints(projectedPoint1, projectedPoint2,
                    su1, sv1, sw1, su2, sv2, sw2);
            pbi2.setPoints(projectedPoint1, projectedPoint3,
                    su1, sv1, sw1, su3, sv3, sw3);
            pbi3.setPoints(projectedPoint2, projectedPoint3,
                    su2, sv2, sw2, su3, sv3, sw3);

            // Per-vertex 1/z for linear depth interpolation in the draw loop.
            final double zw1 = 1.0 / vertexZ1;
            final double zw2 = 1.0 / vertexZ2;
            final double zw3 = 1.0 / vertexZ3;
            // zw equals sw here, but depth is interpolated on its own track, separate from the
            // texture terms.
            pbi1.setPointsZW(zw1, zw2);
            pbi2.setPointsZW(zw1, zw3);
            pbi3.setPointsZW(zw2, zw3);

            // Each row pairs edge 1-2 with edge 1-3, or else with 2-3. When edge 1-2 does not
            // cover the row, edges 1-3 and 2-3 are used. A row that touches all three edges uses
            // 1-2 with 1-3.
            for (int y = yTop; y <= yBottom; y++) {
                if (pbi1.containsY(y)) {
                    if (pbi2.containsY(y)) {
                        // y -> x: pbi1 - pbi2
                        drawHorizontalLinePerspectiveZ(pbi1, pbi2, y, renderBuffer, mipmap);
                    } else if (pbi3.containsY(y)) {
                        // y -> x: pbi1 - pbi3
                        drawHorizontalLinePerspectiveZ(pbi1, pbi3, y, renderBuffer, mipmap);
                    }
                } else {
                    if (pbi2.containsY(y) && pbi3.containsY(y)) {
                        // y -> x: pbi2 - pbi3
                        drawHorizontalLinePerspectiveZ(pbi2, pbi3, y, renderBuffer, mipmap);
                    }
                }
            }
            // The affine call below is reached only when the z test or the global switch ruled out
            // perspective mapping.
            return;
        }

        paintAffine(yTop, yBottom, mipmap, renderBuffer, projectedPoint1,
                projectedPoint2, projectedPoint3,
                texturePoint1, texturePoint2, texturePoint3,
                vertexZ1, vertexZ2, vertexZ3);
    }

    /**
     * Texture coordinate under a screen point, from barycentric weights of the
     * projected triangle; perspective-corrected when all vertices are in front
     * of the camera.
     */
    private static double[] textureCoordinateAt(final Point2D point,
                                                final Point2D projectedPoint1,
                                                final Point2D projectedPoint2,
                                                final Point2D projectedPoint3,
                                                final Vertex vertex1, final Vertex vertex2,
                                                final Vertex vertex3,
                                                final RenderingContext renderBuffer) {
        // Twice the signed projected area. When it is near zero the triangle is degenerate, and
        // vertex1's UV is returned.
        final double denom = (projectedPoint2.y - projectedPoint3.y) * (projectedPoint1.x - projectedPoint3.x)
                + (projectedPoint3.x - projectedPoint2.x) * (projectedPoint1.y - projectedPoint3.y);
        if (Math.abs(denom) < 1e-9) {
            return new double[]{vertex1.textureCoordinate.x, vertex1.textureCoordinate.y};
        }
        // Screen-space barycentric weights: w1 is 1 at projectedPoint1 and 0 on the opposite edge,
        // and the three weights sum to 1. The centroid gives 1/3 each.
        double w1 = ((projectedPoint2.y - projectedPoint3.y) * (point.x - projectedPoint3.x)
                + (projectedPoint3.x - projectedPoint2.x) * (point.y - projectedPoint3.y)) / denom;
        double w2 = ((projectedPoint3.y - projectedPoint1.y) * (point.x - projectedPoint3.x)
                + (projectedPoint1.x - projectedPoint3.x) * (point.y - projectedPoint3.y)) / denom;
        double w3 = 1.0 - w1 - w2;

        final double z1 = vertex1.transformedCoordinate(renderBuffer).z;
        final double z2 = vertex2.transformedCoordinate(renderBuffer).z;
        final double z3 = vertex3.transformedCoordinate(renderBuffer).z;
        // Dividing the weights by z and renormalizing gives the weights of the 3D point. Example:
        // equal screen weights with z of 1, 2 and 4 become 4/7, 2/7 and 1/7.
        if (z1 > PERSPECTIVE_MIN_Z && z2 > PERSPECTIVE_MIN_Z && z3 > PERSPECTIVE_MIN_Z) {
            w1 /= z1;
            w2 /= z2;
            w3 /= z3;
            final double sum = w1 + w2 + w3;
            w1 /= sum;
            w2 /= sum;
            w3 /= sum;
        }
        // A point outside the triangle gives weights outside 0..1, so the result can extrapolate
        // beyond the vertices' UVs.
        return new double[]{
                w1 * vertex1.textureCoordinate.x + w2 * vertex2.textureCoordinate.x + w3 * vertex3.textureCoordinate.x,
                w1 * vertex1.textureCoordinate.y + w2 * vertex2.textureCoordinate.y + w3 * vertex3.textureCoordinate.y};
    }

    private void paintAffine(final int yTop, final int yBottom, final TextureBitmap mipmap,
                   final RenderingContext renderBuffer,
                   final Point2D projectedPoint1, final Point2D projectedPoint2,
                   final Point2D projectedPoint3,
                   final Point2D texturePoint1, final Point2D texturePoint2,
                   final Point2D texturePoint3,
                   final double vertexZ1, final double vertexZ2, final double vertexZ3) {
        // Uses the thread's affine interpolators. Texture coordinates go in unscaled, and
        // drawHorizontalLineZ multiplies them by the mip factor at each span end.
        PolygonBorderInterpolator[] interpolators = INTERPOLATORS.get();
        PolygonBorderInterpolator pbi1 = interpolators[0];
        PolygonBorderInterpolator pbi2 = interpolators[1];
        PolygonBorderInterpolator pbi3 = interpolators[2];

        pbi1.setPoints(projectedPoint1, projectedPoint2, texturePoint1, texturePoint2);
        pbi2.setPoints(projectedPoint1, projectedPoint3, texturePoint1, texturePoint3);
        pbi3.setPoints(projectedPoint2, projectedPoint3, texturePoint2, texturePoint3);

        // Per-vertex 1/z for the depth test.
        final double zw1 = 1.0 / vertexZ1;
        final double zw2 = 1.0 / vertexZ2;
        final double zw3 = 1.0 / vertexZ3;
        // Depth still uses 1/z, so affine and perspective triangles test against the same
        // depth-buffer values.
        pbi1.setPointsZW(zw1, zw2);
        pbi2.setPointsZW(zw1, zw3);
        pbi3.setPointsZW(zw2, zw3);

        // Same per-row edge pairing as the perspective loop in paintFlat.
        for (int y = yTop; y <= yBottom; y++) {
            if (pbi1.containsY(y)) {

                if (pbi2.containsY(y)) {
                    // y -> x: pbi1 - pbi2
                    drawHorizontalLineZ(pbi1, pbi2, y, renderBuffer, mipmap);
                } else if (pbi3.containsY(y)) {
                    // y -> x: pbi1 - pbi3
                    drawHorizontalLineZ(pbi1, pbi3, y, renderBuffer, mipmap);
                }
            } else {
                if (pbi2.containsY(y) && pbi3.containsY(y)) {
                    // y -> x: pbi2 - pbi3
                    drawHorizontalLineZ(pbi2, pbi3, y, renderBuffer, mipmap);
                }
            }
        }
    }

    /**
     * Affine-textured horizontal span with 1/z interpolated alongside the texture
     * coordinates for depth testing.
     */
    private void drawHorizontalLineZ(final PolygonBorderInterpolator line1,
                                   final PolygonBorderInterpolator line2, final int y,
                                   final RenderingContext renderBuffer,
                                   final TextureBitmap textureBitmap) {
        // Positions both edges on this row before their x, texture and zw values are read.
        line1.setCurrentY(y);
        line2.setCurrentY(y);

        int x1 = line1.getX();
        int x2 = line2.getX();

        final double tx1;
        final double ty1;
        final double zw1;
        final double tx2;
        final double ty2;
        final double zw2;
        if (x1 <= x2) {
            // Texture coordinates are scaled to mip texels here, once per span end instead of once
            // per pixel.
            tx1 = line1.getTX() * textureBitmap.multiplicationFactor;
            ty1 = line1.getTY() * textureBitmap.multiplicationFactor;
            zw1 = line1.getZW();
            tx2 = line2.getTX() * textureBitmap.multiplicationFactor;
            ty2 = line2.getTY() * textureBitmap.multiplicationFactor;
            zw2 = line2.getZW();
        } else {
            final int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tx1 = line2.getTX() * textureBitmap.multiplicationFactor;
            ty1 = line2.getTY() * textureBitmap.multiplicationFactor;
            zw1 = line2.getZW();
            tx2 = line1.getTX() * textureBitmap.multiplicationFactor;
            ty2 = line1.getTY() * textureBitmap.multiplicationFactor;
            zw2 = line1.getZW();
        }

        // A zero unclipped width makes the steps below non-finite, but then the pixel loop visits
        // no pixel.
        final double realWidth = x2 - x1;
        final double realX1 = x1;
        if (x1 < renderBuffer.renderMinX) {
            x1 = renderBuffer.renderMinX;
        }
        if (x2 >= renderBuffer.renderMaxX) {
            x2 = renderBuffer.renderMaxX;
        }

        if (PROF) {
            PROF_SPANS.incrementAndGet();
            // Math.max keeps a fully clipped span from subtracting from the pixel count.
            PROF_PIXELS.addAndGet(Math.max(0, x2 - x1));
        }

        int renderBufferOffset = y * renderBuffer.width + x1;

        final int[] renderBufferPixels = renderBuffer.pixels;
        final float[] depth = renderBuffer.depth;
        // Pass 2 tests depth without writing it, as in the perspective filler.
        final boolean writeDepth = renderBuffer.depthPass != 2;

        final double txStep = (tx2 - tx1) / realWidth;
        final double tyStep = (ty2 - ty1) / realWidth;
        final double dzw = (zw2 - zw1) / realWidth;
        double tx = tx1 + txStep * (x1 - realX1);
        double ty = ty1 + tyStep * (x1 - realX1);
        double zw = zw1 + dzw * (x1 - realX1);

        final int[] texPixels = textureBitmap.pixels;
        final int texW = textureBitmap.width;
        final int texH = textureBitmap.height;
        final int texWMinus1 = texW - 1;
        final int texHMinus1 = texH - 1;
        final boolean wrap = texture != null && texture.wrap;

        // x2 is exclusive, and a range that is empty or inverted after clipping draws nothing.
        for (int x = x1; x < x2; x++) {
            // depth test: skip pixels behind what is already drawn
            if (zw > depth[renderBufferOffset] - RenderingContext.DEPTH_MARGIN_DZ * zw * zw) {

                // Truncation toward zero, then either wrapping with floorMod or clamping to the
                // edge texel, as in the perspective filler.
                int itx = (int) tx;
                int ity = (int) ty;
                if (wrap) {
                    itx = Math.floorMod(itx, texW);
                    ity = Math.floorMod(ity, texH);
                } else {
                    if (itx < 0) {
                        itx = 0;
                    } else if (itx > texWMinus1) {
                        itx = texWMinus1;
                    }
                    if (ity < 0) {
                        ity = 0;
                    } else if (ity > texHMinus1) {
                        ity = texHMinus1;
                    }
                }

                // Haze takes priority over the GI tint, because paint folds the tint into the haze
                // values.
                final int sampledPixel = texPixels[ity * texW + itx];
                final int srcPixel = hazed ? shadeHaze(sampledPixel)
                        : giShaded ? shadeGi(sampledPixel) : sampledPixel;

                final int srcAlpha = (srcPixel >> 24) & 0xFF;
                // Opaque texels replace the color and write depth outside pass 2, while alpha-0
                // texels are skipped entirely.
                if (srcAlpha == 255) {
                    // Fully opaque: skip blending.
                    renderBufferPixels[renderBufferOffset] = srcPixel;
                    if (writeDepth) {
                        depth[renderBufferOffset] = (float) zw;
                    }
                } else if (srcAlpha != 0) {
                    final int destPixel = renderBufferPixels[renderBufferOffset];

                    final int destR = (destPixel >> 16) & 0xFF;
                    final int destG = (destPixel >> 8) & 0xFF;
                    final int destB = destPixel & 0xFF;

                    final int srcR = (srcPixel >> 16) & 0xFF;
                    final int srcG = (srcPixel >> 8) & 0xFF;
                    final int srcB = srcPixel & 0xFF;

                    final int r = destR + ((srcAlpha * (srcR - destR) - destR) >> 8);
                    final int g = destG + ((srcAlpha * (srcG - destG) - destG) >> 8);
                    final int b = destB + ((srcAlpha * (srcB - destB) - destB) >> 8);

                    // As in the perspective filler, blended results carry alpha bits 0 and leave
                    // depth unchanged.
                    renderBufferPixels[renderBufferOffset] = (r << 16) | (g << 8) | b;
                }
            }

            tx += txStep;
            ty += tyStep;
            zw += dzw;
            renderBufferOffset++;
        }
    }

    /**
     * SDF texture polygon paint. The mask's red channel holds the signed distance;
     * coverage is derived from it with an anti-aliasing width matched to the
     * on-screen texel footprint, and used to blend between the background and
     * foreground bitmaps.
     */
    private void paintSdf(final int yTop, final int yBottom, final RenderingContext renderBuffer,
                          final Texture texture,
                          final Point2D projectedPoint1, final Point2D projectedPoint2,
                          final Point2D projectedPoint3,
                          final double scaleFactor,
                          final Vertex vertex1, final Vertex vertex2, final Vertex vertex3) {

        // SDF surfaces draw only outside pass 1, and neither SDF span filler writes depth.
        if (renderBuffer.depthPass == 1) {
            return;
        }

        // Screen-space texture gradients from the plane equation of the projected
        // triangle; footX/footY are texture units covered by one pixel along X/Y.
        final double ex = projectedPoint2.x - projectedPoint1.x;
        final double ey = projectedPoint2.y - projectedPoint1.y;
        final double fx = projectedPoint3.x - projectedPoint1.x;
        final double fy = projectedPoint3.y - projectedPoint1.y;
        // det is twice the signed screen area. Solving the 2x2 system with it gives du/dx, du/dy,
        // dv/dx and dv/dy of the triangle's linear UV mapping.
        final double det = ex * fy - fx * ey;
        final double footX;
        final double footY;
        if (Math.abs(det) > 1e-9) {
            final double u1 = vertex1.textureCoordinate.x;
            final double v1 = vertex1.textureCoordinate.y;
            final double du21 = vertex2.textureCoordinate.x - u1;
            final double dv21 = vertex2.textureCoordinate.y - v1;
            final double du31 = vertex3.textureCoordinate.x - u1;
            final double dv31 = vertex3.textureCoordinate.y - v1;
            final double dudx = (du21 * fy - du31 * ey) / det;
            final double dudy = (du31 * ex - du21 * fx) / det;
            final double dvdx = (dv21 * fy - dv31 * ey) / det;
            final double dvdy = (dv31 * ex - dv21 * fx) / det;
            // Example: dudx 0.6 and dvdx 0.8 give footX = 1.0 texture unit per one-pixel step in
            // x.
            footX = Math.hypot(dudx, dvdx);
            footY = Math.hypot(dudy, dvdy);
        } else {
            // For a degenerate screen triangle the footprint falls back to texture perimeter over
            // screen perimeter; multiplying 1.2 by the reciprocal undoes the margin built into
            // scaleFactor.
            footX = footY = 1.2 / scaleFactor;
        }
        final double maxFootprint = Math.max(footX, footY);
        // The smaller footprint sets the anti-aliasing width. It is floored at 0.01 so aaK stays
        // finite.
        double texelsPerPixel = Math.max(Math.min(footX, footY), 0.01);
        // When either axis passes 1 unit per pixel, the width is divided by SDF_SHARPEN; with the
        // default of 2, a value of 2.0 becomes 1.0.
        if (maxFootprint > 1.0) {
            texelsPerPixel /= SDF_SHARPEN;
        }

        final TextureBitmap mask = texture.sdfMask;
        final TextureBitmap fg = texture.sdfForeground;
        final TextureBitmap bg = texture.primaryBitmap;
        final double mf = mask.multiplicationFactor; // uv scale (fg/bg share the grid)
        // aaK turns a mask-distance step into coverage. Example: spread 4 and texelsPerPixel 1
        // give 2 * 4 / 1 / 255 * 256 ≈ 8.03. Each mask level below 127.5 then adds about 8 of 256
        // coverage, so the full ramp spans about 32 levels.
        final double aaK = 2.0 * texture.sdfSpreadTexels / texelsPerPixel / 255.0 * 256.0;

        // Automatic gamma: a footprint of 4 gives 1 - 0.08 * 2 = 0.84, and a footprint of 16 gives
        // 0.68, which is raised to the 0.75 floor.
        final double gamma = SDF_GAMMA != 0 ? SDF_GAMMA
                : Math.max(0.75, 1.0 - 0.08 * (Math.log(maxFootprint) / Math.log(2.0)));
        // Coverage curve lookup table (0..256); null means linear coverage.
        final int[] covLut;
        // No table is built for gamma 1 or for footprints at or below 1, so the span filler uses
        // the linear coverage directly.
        if (gamma == 1.0 || maxFootprint <= 1.0) {
            covLut = null;
        } else {
            covLut = new int[257];
            for (int i = 0; i <= 256; i++) {
                // Example with gamma 0.84: i = 64 gives 256 * 0.25^0.84 ≈ 79.9, truncated to 79,
                // which lifts partial coverage upward.
                covLut[i] = (int) Math.min(256, 256.0 * Math.pow(i / 256.0, gamma));
            }
        }

        boolean usePerspective = false;
        double su1 = 0, sv1 = 0, sw1 = 0, su2 = 0, sv2 = 0, sw2 = 0, su3 = 0, sv3 = 0, sw3 = 0;
        // Camera-space depths feed both the perspective test and the 1/z depth values used by
        // either path.
        final double z1 = vertex1.transformedCoordinate(renderBuffer).z;
        final double z2 = vertex2.transformedCoordinate(renderBuffer).z;
        final double z3 = vertex3.transformedCoordinate(renderBuffer).z;
        final double zw1 = 1.0 / z1;
        final double zw2 = 1.0 / z2;
        final double zw3 = 1.0 / z3;
        // Same test as paintFlat, but texelSpan is measured here in raw texture units rather than
        // mip texels, so the threshold of 2 applies to UV units.
        if (perspectiveCorrectionEnabled
                && z1 > PERSPECTIVE_MIN_Z && z2 > PERSPECTIVE_MIN_Z && z3 > PERSPECTIVE_MIN_Z) {
            final double tu1 = vertex1.textureCoordinate.x;
            final double tv1 = vertex1.textureCoordinate.y;
            final double tu2 = vertex2.textureCoordinate.x;
            final double tv2 = vertex2.textureCoordinate.y;
            final double tu3 = vertex3.textureCoordinate.x;
            final double tv3 = vertex3.textureCoordinate.y;
            final double texelSpan = Math.max(Math.max(Math.abs(tu2 - tu1), Math.abs(tv2 - tv1)),
                    Math.max(Math.max(Math.abs(tu3 - tu1), Math.abs(tv3 - tv1)),
                            Math.max(Math.abs(tu3 - tu2), Math.abs(tv3 - tv2))));
            final double zMin = Math.min(z1, Math.min(z2, z3));
            final double zMax = Math.max(z1, Math.max(z2, z3));
            usePerspective = texelSpan * (zMax / zMin - 1.0) >= 2.0;
            if (usePerspective) {
                sw1 = 1.0 / z1;
                sw2 = 1.0 / z2;
                sw3 = 1.0 / z3;
                // Scaled by the mask's factor so that su / sw gives mask texel coordinates; fg and
                // bg are indexed with the same coordinates.
                su1 = tu1 * mf * sw1;
                sv1 = tv1 * mf * sw1;
                su2 = tu2 * mf * sw2;
                sv2 = tv2 * mf * sw2;
                su3 = tu3 * mf * sw3;
                sv3 = tv3 * mf * sw3;
            }
        }

        // Prints when the path changes or when footY has moved by more than half a unit since the
        // last print.
        if (SDF_DEBUG && (usePerspective != sdfDebugLastPerspective || Math.abs(footY - sdfDebugLastFootY) > 0.5)) {
            sdfDebugLastPerspective = usePerspective;
            sdfDebugLastFootY = footY;
            System.err.printf("[SDF] perspective=%b footX=%.2f footY=%.2f aaK=%.3f%n",
                    usePerspective, footX, footY, aaK);
        }

        if (usePerspective) {
            // Perspective SDF uses the thread's perspective interpolators, with the same edge
            // order and row pairing as paintFlat.
            final PerspectiveBorderInterpolator[] pbis = PERSPECTIVE_INTERPOLATORS.get();
            pbis[0].setPoints(projectedPoint1, projectedPoint2, su1, sv1, sw1, su2, sv2, sw2);
            pbis[1].setPoints(projectedPoint1, projectedPoint3, su1, sv1, sw1, su3, sv3, sw3);
            pbis[2].setPoints(projectedPoint2, projectedPoint3, su2, sv2, sw2, su3, sv3, sw3);
            pbis[0].setPointsZW(zw1, zw2);
            pbis[1].setPointsZW(zw1, zw3);
            pbis[2].setPointsZW(zw2, zw3);
            for (int y = yTop; y <= yBottom; y++) {
                if (pbis[0].containsY(y)) {
                    if (pbis[1].containsY(y)) {
                        drawHorizontalLinePerspectiveSdf(pbis[0], pbis[1], y, renderBuffer, mask, fg, bg, aaK, covLut);
                    } else if (pbis[2].containsY(y)) {
                        drawHorizontalLinePerspectiveSdf(pbis[0], pbis[2], y, renderBuffer, mask, fg, bg, aaK, covLut);
                    }
                } else if (pbis[1].containsY(y) && pbis[2].containsY(y)) {
                    drawHorizontalLinePerspectiveSdf(pbis[1], pbis[2], y, renderBuffer, mask, fg, bg, aaK, covLut);
                }
            }
            return;
        }

        // Affine SDF: raw UVs go into the interpolators, and drawHorizontalLineSdf scales them by
        // mf at each span end.
        final PolygonBorderInterpolator[] interpolators = INTERPOLATORS.get();
        final PolygonBorderInterpolator pbi1 = interpolators[0];
        final PolygonBorderInterpolator pbi2 = interpolators[1];
        final PolygonBorderInterpolator pbi3 = interpolators[2];
        pbi1.setPoints(projectedPoint1, projectedPoint2, vertex1.textureCoordinate, vertex2.textureCoordinate);
        pbi2.setPoints(projectedPoint1, projectedPoint3, vertex1.textureCoordinate, vertex3.textureCoordinate);
        pbi3.setPoints(projectedPoint2, projectedPoint3, vertex2.textureCoordinate, vertex3.textureCoordinate);

        // Depth is interpolated as 1/z on the same track as in the plain texture paths.
        pbi1.setPointsZW(zw1, zw2);
        pbi2.setPointsZW(zw1, zw3);
        pbi3.setPointsZW(zw2, zw3);

        for (int y = yTop; y <= yBottom; y++) {
            if (pbi1.containsY(y)) {
                if (pbi2.containsY(y)) {
                    drawHorizontalLineSdf(pbi1, pbi2, y, renderBuffer, mask, fg, bg, aaK, mf, covLut);
                } else if (pbi3.containsY(y)) {
                    drawHorizontalLineSdf(pbi1, pbi3, y, renderBuffer, mask, fg, bg, aaK, mf, covLut);
                }
            } else if (pbi2.containsY(y) && pbi3.containsY(y)) {
                drawHorizontalLineSdf(pbi2, pbi3, y, renderBuffer, mask, fg, bg, aaK, mf, covLut);
            }
        }
    }

    private void drawHorizontalLineSdf(final PolygonBorderInterpolator line1,
                                       final PolygonBorderInterpolator line2, final int y,
                                       final RenderingContext renderBuffer,
                                       final TextureBitmap mask, final TextureBitmap fg,
                                       final TextureBitmap bg,
                                       final double aaK, final double mf, final int[] covLut) {
        // Positions both edges on this row before their x, texture and zw values are read.
        line1.setCurrentY(y);
        line2.setCurrentY(y);

        int x1 = line1.getX();
        int x2 = line2.getX();

        final double tx1;
        final double ty1;
        final double zw1;
        final double tx2;
        final double ty2;
        final double zw2;
        if (x1 <= x2) {
            // mf is the mask's factor and is applied at both span ends, so the coordinates index
            // the shared mask, fg and bg grid.
            tx1 = line1.getTX() * mf;
            ty1 = line1.getTY() * mf;
            zw1 = line1.getZW();
            tx2 = line2.getTX() * mf;
            ty2 = line2.getTY() * mf;
            zw2 = line2.getZW();
        } else {
            final int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tx1 = line2.getTX() * mf;
            ty1 = line2.getTY() * mf;
            zw1 = line2.getZW();
            tx2 = line1.getTX() * mf;
            ty2 = line1.getTY() * mf;
            zw2 = line1.getZW();
        }

        // The unclipped width and start are kept so the per-pixel steps do not change when the
        // span is clipped.
        final double realWidth = x2 - x1;
        final double realX1 = x1;
        if (x1 < renderBuffer.renderMinX) {
            x1 = renderBuffer.renderMinX;
        }
        if (x2 >= renderBuffer.renderMaxX) {
            x2 = renderBuffer.renderMaxX;
        }

        // Row-major index shared by the pixel and depth arrays.
        int renderBufferOffset = y * renderBuffer.width + x1;

        final int[] renderBufferPixels = renderBuffer.pixels;
        final float[] depth = renderBuffer.depth;

        final double txStep = (tx2 - tx1) / realWidth;
        final double tyStep = (ty2 - ty1) / realWidth;
        final double dzw = (zw2 - zw1) / realWidth;
        double tx = tx1 + txStep * (x1 - realX1);
        double ty = ty1 + tyStep * (x1 - realX1);
        double zw = zw1 + dzw * (x1 - realX1);

        final int[] maskPixels = mask.pixels;
        final int[] fgPixels = fg.pixels;
        final int[] bgPixels = bg.pixels;
        final int mw = mask.width, mh = mask.height;
        // bilinear sampling clamps just below the last texel so the 2x2 footprint
        // stays inside the mask
        final double bilinearCapX = mw - 1.0001, bilinearCapY = mh - 1.0001;
        // Integer bounds for the nearest-texel lookups into fg and bg.
        final int mw1 = mw - 1, mh1 = mh - 1;

        for (int x = x1; x < x2; x++) {
            if (zw > depth[renderBufferOffset] - RenderingContext.DEPTH_MARGIN_DZ * zw * zw) {
                // Coordinates are clamped to [0, w - 1.0001] so that x0 + 1 and y0 + 1 stay inside
                // the mask. Example: width 64 caps at 62.9999, so x0 is at most 62 and x0 + 1 is
                // at most 63.
                final double ctx = tx < 0 ? 0 : Math.min(tx, bilinearCapX);
                final double cty = ty < 0 ? 0 : Math.min(ty, bilinearCapY);
                final int x0 = (int) ctx, y0 = (int) cty;
                // Fractions in 1/256 steps: ctx 10.25 gives x0 10 and fx 64.
                final int fx = (int) ((ctx - x0) * 256), fy = (int) ((cty - y0) * 256);
                // bilinear read of the mask's red channel
                final int row0 = y0 * mw + x0, row1 = row0 + mw;
                final int m00 = maskPixels[row0] >> 16 & 0xFF, m10 = maskPixels[row0 + 1] >> 16 & 0xFF;
                final int m01 = maskPixels[row1] >> 16 & 0xFF, m11 = maskPixels[row1 + 1] >> 16 & 0xFF;
                // The four weights sum to 65536, so shifting right by 16 returns 0..255. Example:
                // m00 100, m10 200, fx 128, fy 0 give (100 * 128 * 256 + 200 * 128 * 256) >> 16 =
                // 150.
                final int d = (m00 * (256 - fx) * (256 - fy) + m10 * fx * (256 - fy)
                        + m01 * (256 - fx) * fy + m11 * fx * fy) >> 16; // back to 0..255

                // coverage 0..256, optionally reshaped by the gamma curve
                final int cov = covLut == null
                        ? Math.min(256, Math.max(0, (int) (aaK * (127.5 - d) + 128)))
                        : covLut[Math.min(256, Math.max(0, (int) (aaK * (127.5 - d) + 128)))];
                // Foreground and background are sampled at the nearest texel, clamped to the mask
                // bounds; only the mask is filtered bilinearly.
                final int bx = Math.min(Math.max((int) tx, 0), mw1);
                final int by = Math.min(Math.max((int) ty, 0), mh1);
                final int bi = by * mw + bx;
                final int srcPixel;
                // Red below 127.5 moves toward foreground. With aaK 8 and no table, d = 127 gives
                // (int)(4 + 128) = 132, a near-even blend. d = 100 gives 348, clamped to 256
                // (foreground only), and d = 144 gives -4, clamped to 0 (background only).
                if (cov <= 0) {
                    srcPixel = bgPixels[bi];
                } else if (cov >= 256) {
                    srcPixel = fgPixels[bi];
                } else {
                    final int bgP = bgPixels[bi], fgP = fgPixels[bi];
                    // Each channel, alpha included, is interpolated by cov / 256; the unsigned
                    // shift keeps alpha non-negative.
                    final int a = (bgP >>> 24) + ((((fgP >>> 24) - (bgP >>> 24)) * cov) >> 8);
                    final int r = (bgP >> 16 & 255) + ((((fgP >> 16 & 255) - (bgP >> 16 & 255)) * cov) >> 8);
                    final int g = (bgP >> 8 & 255) + ((((fgP >> 8 & 255) - (bgP >> 8 & 255)) * cov) >> 8);
                    final int b = (bgP & 255) + ((((fgP & 255) - (bgP & 255)) * cov) >> 8);
                    srcPixel = a << 24 | r << 16 | g << 8 | b;
                }

                // Even opaque results leave depth unwritten, whichever pass is active.
                final int srcAlpha = (srcPixel >> 24) & 0xFF;
                if (srcAlpha == 255) {
                    renderBufferPixels[renderBufferOffset] = srcPixel;
                } else if (srcAlpha != 0) {
                    final int destPixel = renderBufferPixels[renderBufferOffset];
                    final int destR = (destPixel >> 16) & 0xFF, destG = (destPixel >> 8) & 0xFF, destB = destPixel & 0xFF;
                    final int srcR = (srcPixel >> 16) & 0xFF, srcG = (srcPixel >> 8) & 0xFF, srcB = srcPixel & 0xFF;
                    // Same integer blend as the plain texture fillers, storing alpha bits 0.
                    final int r = destR + ((srcAlpha * (srcR - destR) - destR) >> 8);
                    final int g = destG + ((srcAlpha * (srcG - destG) - destG) >> 8);
                    final int b = destB + ((srcAlpha * (srcB - destB) - destB) >> 8);
                    renderBufferPixels[renderBufferOffset] = r << 16 | g << 8 | b;
                }
            }

            tx += txStep;
            ty += tyStep;
            zw += dzw;
            renderBufferOffset++;
        }
    }

    /**
     * Same pixel loop as {@link #drawHorizontalLineSdf}, with texture coordinates
     * interpolated perspective-correctly in adaptive blocks.
     */
    private void drawHorizontalLinePerspectiveSdf(final PerspectiveBorderInterpolator line1,
                                                  final PerspectiveBorderInterpolator line2, final int y,
                                                  final RenderingContext renderBuffer,
                                                  final TextureBitmap mask, final TextureBitmap fg,
                                                  final TextureBitmap bg,
                                                  final double aaK, final int[] covLut) {
        // Positions both edges on this row before their x and interpolated su/sv/sw/zw values are
        // read.
        line1.setCurrentY(y);
        line2.setCurrentY(y);

        int x1 = line1.getX();
        int x2 = line2.getX();

        final double su1, sv1, sw1, zw1, su2, sv2, sw2, zw2;
        // Values are paired with the smaller x, so the span always runs left to right.
        if (x1 <= x2) {
            su1 = line1.getSU();
            sv1 = line1.getSV();
            sw1 = line1.getSW();
            zw1 = line1.getZW();
            su2 = line2.getSU();
            sv2 = line2.getSV();
            sw2 = line2.getSW();
            zw2 = line2.getZW();
        } else {
            final int tmp = x1;
            x1 = x2;
            x2 = tmp;
            su1 = line2.getSU();
            sv1 = line2.getSV();
            sw1 = line2.getSW();
            zw1 = line2.getZW();
            su2 = line1.getSU();
            sv2 = line1.getSV();
            sw2 = line1.getSW();
            zw2 = line1.getZW();
        }

        final double realWidth = x2 - x1;
        final double realX1 = x1;
        if (x1 < renderBuffer.renderMinX) {
            x1 = renderBuffer.renderMinX;
        }
        if (x2 >= renderBuffer.renderMaxX) {
            x2 = renderBuffer.renderMaxX;
        }

        // Empty or fully clipped spans return before the step divisions below.
        final int span = x2 - x1;
        if (span <= 0) {
            return;
        }

        int renderBufferOffset = y * renderBuffer.width + x1;

        final double dsu = (su2 - su1) / realWidth;
        final double dsv = (sv2 - sv1) / realWidth;
        final double dsw = (sw2 - sw1) / realWidth;
        final double dzw = (zw2 - zw1) / realWidth;
        // Start values are advanced past any pixels clipped off on the left.
        double su = su1 + dsu * (x1 - realX1);
        double sv = sv1 + dsv * (x1 - realX1);
        double sw = sw1 + dsw * (x1 - realX1);
        double zw = zw1 + dzw * (x1 - realX1);

        final int[] renderBufferPixels = renderBuffer.pixels;
        final float[] depth = renderBuffer.depth;
        final int[] maskPixels = mask.pixels;
        final int[] fgPixels = fg.pixels;
        final int[] bgPixels = bg.pixels;
        final int mw = mask.width, mh = mask.height;
        final double bilinearCapX = mw - 1.0001, bilinearCapY = mh - 1.0001;
        final int mw1 = mw - 1, mh1 = mh - 1;

        // Block length from the estimated perspective curvature, as in
        // drawHorizontalLinePerspectiveZ.
        final double ue1 = su1 / sw1, ue2 = su2 / sw2;
        final double ve1 = sv1 / sw1, ve2 = sv2 / sw2;
        final double wRatio = Math.max(sw1, sw2) / Math.min(sw1, sw2);
        final double texelRate = Math.max(Math.abs(ue2 - ue1), Math.abs(ve2 - ve1)) / realWidth * wRatio;
        final double k = Math.abs(dsw) / Math.min(sw1, sw2);
        final double curvature = texelRate * k;
        // Same thresholds as drawHorizontalLinePerspectiveZ: curvature below 1/512 gives 16-pixel
        // blocks, and stronger curvature shrinks blocks to as little as one pixel.
        final int interval =
                curvature < 1.0 / 512 ? PERSPECTIVE_CORRECTION_INTERVAL : curvature < 1.0 / 128 ? 8
                        : curvature < 1.0 / 32 ? 4 : curvature < 1.0 / 8 ? 2 : 1;
        final double invInterval = 1.0 / interval;
        final double invW = 1.0 / sw;
        double tx = su * invW;
        double ty = sv * invW;

        // Each block steps tx/ty from their current values toward the exact coordinates at the
        // block's far end.
        for (int done = 0; done < span; ) {
            final int block = Math.min(interval, span - done);
            done += block;
            su += dsu * block;
            sv += dsv * block;
            sw += dsw * block;
            final double invWNext = 1.0 / sw;
            final double txNext = su * invWNext;
            final double tyNext = sv * invWNext;
            final double invBlock = block == interval ? invInterval : 1.0 / block;
            final double txStep = (txNext - tx) * invBlock;
            final double tyStep = (tyNext - ty) * invBlock;

            for (int i = 0; i < block; i++) {
                // Same 1/z depth test with a z-unit margin as the other fillers; a pixel that
                // fails still advances every interpolated value.
                if (zw > depth[renderBufferOffset] - RenderingContext.DEPTH_MARGIN_DZ * zw * zw) {
                    final double ctx = tx < 0 ? 0 : Math.min(tx, bilinearCapX);
                    final double cty = ty < 0 ? 0 : Math.min(ty, bilinearCapY);
                    final int x0 = (int) ctx, y0 = (int) cty;
                    // Fractions in 1/256 steps for the bilinear mask read, as in the affine SDF
                    // filler.
                    final int fx = (int) ((ctx - x0) * 256), fy = (int) ((cty - y0) * 256);
                    final int row0 = y0 * mw + x0, row1 = row0 + mw;
                    final int m00 = maskPixels[row0] >> 16 & 0xFF, m10 = maskPixels[row0 + 1] >> 16 & 0xFF;
                    final int m01 = maskPixels[row1] >> 16 & 0xFF, m11 = maskPixels[row1 + 1] >> 16 & 0xFF;
                    final int d = (m00 * (256 - fx) * (256 - fy) + m10 * fx * (256 - fy)
                            + m01 * (256 - fx) * fy + m11 * fx * fy) >> 16;
                    final int cov = covLut == null
                            ? Math.min(256, Math.max(0, (int) (aaK * (127.5 - d) + 128)))
                            : covLut[Math.min(256, Math.max(0, (int) (aaK * (127.5 - d) + 128)))];
                    // Nearest-texel fg/bg index taken from the coordinate before the bilinear cap,
                    // clamped to the mask bounds.
                    final int bx = Math.min(Math.max((int) tx, 0), mw1);
                    final int by = Math.min(Math.max((int) ty, 0), mh1);
                    final int bi = by * mw + bx;
                    final int srcPixel;
                    if (cov <= 0) {
                        srcPixel = bgPixels[bi];
                    } else if (cov >= 256) {
                        srcPixel = fgPixels[bi];
                    } else {
                        final int bgP = bgPixels[bi], fgP = fgPixels[bi];
                        final int a = (bgP >>> 24) + ((((fgP >>> 24) - (bgP >>> 24)) * cov) >> 8);
                        final int r = (bgP >> 16 & 255) + ((((fgP >> 16 & 255) - (bgP >> 16 & 255)) * cov) >> 8);
                        final int g = (bgP >> 8 & 255) + ((((fgP >> 8 & 255) - (bgP >> 8 & 255)) * cov) >> 8);
                        final int b = (bgP & 255) + ((((fgP & 255) - (bgP & 255)) * cov) >> 8);
                        srcPixel = a << 24 | r << 16 | g << 8 | b;
                    }

                    // Opaque results replace the pixel and partial alpha blends; depth is never
                    // written in either case.
                    final int srcAlpha = (srcPixel >> 24) & 0xFF;
                    if (srcAlpha == 255) {
                        renderBufferPixels[renderBufferOffset] = srcPixel;
                    } else if (srcAlpha != 0) {
                        final int destPixel = renderBufferPixels[renderBufferOffset];
                        final int destR = (destPixel >> 16) & 0xFF, destG = (destPixel >> 8) & 0xFF;
                        final int destB = destPixel & 0xFF;
                        final int srcR = (srcPixel >> 16) & 0xFF, srcG = (srcPixel >> 8) & 0xFF;
                        final int srcB = srcPixel & 0xFF;
                        final int r = destR + ((srcAlpha * (srcR - destR) - destR) >> 8);
                        final int g = destG + ((srcAlpha * (srcG - destG) - destG) >> 8);
                        final int b = destB + ((srcAlpha * (srcB - destB) - destB) >> 8);
                        renderBufferPixels[renderBufferOffset] = r << 16 | g << 8 | b;
                    }
                }
                tx += txStep;
                ty += tyStep;
                zw += dzw;
                renderBufferOffset++;
            }
        }
    }

    /**
     * Reflects the per-instance setting, which starts from the e3d.backface property.
     */
    public boolean isBackfaceCullingEnabled() {
        return backfaceCulling;
    }

    /**
     * Overrides the property default for this instance only; it affects paintFlat and not the SDF
     * path.
     */
    public void setBackfaceCulling(final boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    /**
     * @param renderBuffer rendering context where borders should be painted over.
     *                 This is meant for developers debugging purposes only.
     */
    private void showBorders(final RenderingContext renderBuffer) {
        // Uses the shape's first three vertices, not the clipped triangle, and truncates their
        // projected coordinates to ints.
        Point2D projectedPoint1 = vertices.get(0).onScreenCoordinate(renderBuffer);
        Point2D projectedPoint2 = vertices.get(1).onScreenCoordinate(renderBuffer);
        Point2D projectedPoint3 = vertices.get(2).onScreenCoordinate(renderBuffer);

        final int x1 = (int) projectedPoint1.x;
        final int y1 = (int) projectedPoint1.y;
        final int x2 = (int) projectedPoint2.x;
        final int y2 = (int) projectedPoint2.y;
        final int x3 = (int) projectedPoint3.x;
        final int y3 = (int) projectedPoint3.y;

        // Draws three yellow lines through java.awt Graphics; paintTriangle calls this before the
        // triangle's pixels are filled.
        renderBuffer.executeWithGraphics(g -> {
            g.setColor(java.awt.Color.YELLOW);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x3, y3, x2, y2);
            g.drawLine(x1, y1, x3, y3);
        });
    }

}
