package eu.obvevel.aukio.e3d.renderer.raster.gi;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TexturedTriangle;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import eu.obvevel.aukio.e3d.renderer.raster.texture.TextureBitmap;

/**
 * A texel grid laid over one world triangle: the per-texel state of the {@link GlobalIllumination}
 * bake and the composited result that the renderer shows.
 *
 * <p>The grid is a rectangle in the triangle's plane. Its first edge runs along the triangle's
 * longest side, its second edge at right angles to it through the opposite corner, so the
 * rectangle just holds the triangle. Unit coordinates (u, v) in 0..1 span the grid; texel (x, y)
 * covers u in [x / width, (x + 1) / width) and v likewise, and its index is
 * {@code y * width + x}. Origin and edges depend on the triangle alone, not on the texel size, so
 * a coarse lightmap and its refined form share them and with them the bake cache key.
 *
 * <p>Texels that overlap the triangle are valid. The bake samples each at its centre, pulled onto
 * the triangle when the centre lies outside it, so no sample leaves the surface.
 *
 * <p>Composites are written into the back texture and published by {@link #swapBuffers()}; the
 * shown texture is what the owner (or the mesh block) paints.
 */
public class Lightmap {

    /**
     * Largest magnification with a smoothed copy of the lightmap textures: a texel spans several
     * pixels on screen, and the smoothed copy hides the texel steps.
     */
    private static final int MAX_UPSCALE = 8;

    /** World position of the grid corner (u, v) = (0, 0), a corner of the triangle. */
    public final double originX, originY, originZ;
    /** World vector from the origin to the grid corner (1, 0), along the longest side. */
    public final double edge1X, edge1Y, edge1Z;
    /** World vector from the origin to the grid corner (0, 1), at right angles to edge 1. */
    public final double edge2X, edge2Y, edge2Z;
    /** Unit surface normal, the side the bake lights. */
    public final double normalX, normalY, normalZ;

    /** Surface albedo: what bounce rays take from this surface, and the base of untextured texels. */
    public final Color baseColor;

    /** Unit grid coordinates of the three triangle corners, in constructor order. */
    public final double[] cornerU = new double[3];
    public final double[] cornerV = new double[3];

    /** Texel size {@link #refine()} switches to, world units; the constructor's size until set. */
    public double fineUnitsPerTexel;

    /** Grid size in texels. */
    public volatile int width;
    public volatile int height;

    /** Indices of the texels that overlap the triangle. */
    public int[] validTexels;

    /**
     * Per texel and light, stride {@link #lightCount}: 1 visible, 2 shadowed (0 not computed,
     * read as visible). Null until {@link #ensureArrays(int)}.
     */
    public byte[] lightVisibility;
    /** Number of lights {@link #lightVisibility} was sized for. */
    public int lightCount;

    /** Accumulated indirect irradiance per texel (0..255 scale), merged by {@link #rollover()}. */
    public float[] indirectR, indirectG, indirectB;
    /** Indirect increment of the previous generation, read by the next generation's rays. */
    public float[] deltaPrevR, deltaPrevG, deltaPrevB;
    /** Indirect increment of the generation in progress. */
    public float[] deltaCurR, deltaCurG, deltaCurB;

    /** The textured triangle this lightmap lights, or null (mesh-block lightmaps). */
    public volatile TexturedTriangle owner;

    /** The per-texel direct pass has run at the current resolution. */
    public volatile boolean directBaked;
    /** The bake of the current resolution is finished; set when the texel arrays are freed. */
    public volatile boolean baked;
    /** A composite has been shown; from then on the shown texture carries the full light. */
    public volatile boolean everComposited;
    /** 1 once the direct pass has run at the current resolution, 0 before. */
    public volatile int generation;
    /** Stage bits (1, 2, 4) the solver mirrors from its entry. */
    public volatile int eligibleStages;

    /** World corners, xyz per corner. */
    private final double[] corners = new double[9];
    /** Corner positions in the grid plane, world units along edge 1 and edge 2. */
    private final double[] planeX = new double[3];
    private final double[] planeY = new double[3];
    /** Lengths of edge 1 and edge 2. */
    private final double lengthU;
    private final double lengthV;
    /** Base colour as packed RGB, used where no base texture is mapped. */
    private final int baseRgb;

    private double unitsPerTexel;
    private boolean[] valid;

    private Texture baseTexture;
    private double[] baseUvs;

    private volatile Texture shown;
    private volatile Texture back;

    /**
     * Lays the grid over the triangle a, b, c (world corners) with square texels of about
     * {@code unitsPerTexel} world units; the normal (unit length) tells the lit side.
     */
    public Lightmap(final Point3D a, final Point3D b, final Point3D c, final Color albedo,
                    final double unitsPerTexel, final double normalX, final double normalY,
                    final double normalZ) {
        final Point3D[] points = {a, b, c};
        for (int k = 0; k < 3; k++) {
            corners[k * 3] = points[k].x;
            corners[k * 3 + 1] = points[k].y;
            corners[k * 3 + 2] = points[k].z;
        }
        this.baseColor = albedo;
        this.baseRgb = 0xFF000000 | albedo.r << 16 | albedo.g << 8 | albedo.b;
        this.unitsPerTexel = unitsPerTexel;
        this.fineUnitsPerTexel = unitsPerTexel;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;

        // The longest side starts at corner 'start'. The other corner projects onto it within its
        // length, since the angles at both ends of the longest side are at most 90 degrees.
        int start = 0;
        double longest = -1;
        for (int k = 0; k < 3; k++) {
            final Point3D p = points[k];
            final Point3D q = points[(k + 1) % 3];
            final double length = sq(q.x - p.x) + sq(q.y - p.y) + sq(q.z - p.z);
            if (length > longest) {
                longest = length;
                start = k;
            }
        }
        final Point3D from = points[start];
        final Point3D to = points[(start + 1) % 3];
        final Point3D apex = points[(start + 2) % 3];
        lengthU = Math.sqrt(longest);
        double ux = 1;
        double uy = 0;
        double uz = 0;
        if (lengthU > 0) {
            ux = (to.x - from.x) / lengthU;
            uy = (to.y - from.y) / lengthU;
            uz = (to.z - from.z) / lengthU;
        }
        // Edge 2 is the part of (apex - from) at right angles to edge 1.
        final double along = (apex.x - from.x) * ux + (apex.y - from.y) * uy + (apex.z - from.z) * uz;
        double vx = apex.x - from.x - along * ux;
        double vy = apex.y - from.y - along * uy;
        double vz = apex.z - from.z - along * uz;
        lengthV = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (lengthV > 0) {
            vx /= lengthV;
            vy /= lengthV;
            vz /= lengthV;
        }
        originX = from.x;
        originY = from.y;
        originZ = from.z;
        edge1X = ux * lengthU;
        edge1Y = uy * lengthU;
        edge1Z = uz * lengthU;
        edge2X = vx * lengthV;
        edge2Y = vy * lengthV;
        edge2Z = vz * lengthV;
        for (int k = 0; k < 3; k++) {
            final double dx = points[k].x - from.x;
            final double dy = points[k].y - from.y;
            final double dz = points[k].z - from.z;
            planeX[k] = dx * ux + dy * uy + dz * uz;
            planeY[k] = dx * vx + dy * vy + dz * vz;
            cornerU[k] = lengthU > 0 ? clampUnit(planeX[k] / lengthU) : 0;
            cornerV[k] = lengthV > 0 ? clampUnit(planeY[k] / lengthV) : 0;
        }
        layoutGrid();
        shown = newTexture();
        back = newTexture();
        fillBase(shown);
    }

    /**
     * Maps the base texture over the triangle: {@code uvs} holds the texture coordinates (texels
     * of its primary bitmap) of the three corners, u and v per corner. Base colours are then read
     * from the texture, and the shown texture is refilled with them until the first composite.
     */
    public void setBaseTextureMapping(final Texture texture, final double[] uvs) {
        baseTexture = texture;
        baseUvs = uvs.clone();
        if (!everComposited) {
            fillBase(shown);
        }
    }

    /** Base colour (packed RGB) of a texel, taken at its centre. */
    public int baseColorAt(final int texel) {
        return baseColorAtUv((texel % width + 0.5) / width, (texel / width + 0.5) / height);
    }

    /** Base colour (packed RGB) at unit grid coordinates; points off the triangle take its edge. */
    public int baseColorAtUv(final double u, final double v) {
        final Texture texture = baseTexture;
        if (texture == null) {
            return baseRgb;
        }
        final double[] weights = new double[3];
        weights(u * lengthU, v * lengthV, weights);
        final double textureU = weights[0] * baseUvs[0] + weights[1] * baseUvs[2] + weights[2] * baseUvs[4];
        final double textureV = weights[0] * baseUvs[1] + weights[1] * baseUvs[3] + weights[2] * baseUvs[5];
        final TextureBitmap bitmap = texture.primaryBitmap;
        int x = (int) Math.floor(textureU);
        int y = (int) Math.floor(textureV);
        if (texture.wrap) {
            x = Math.floorMod(x, bitmap.width);
            y = Math.floorMod(y, bitmap.height);
        } else {
            x = Math.max(0, Math.min(bitmap.width - 1, x));
            y = Math.max(0, Math.min(bitmap.height - 1, y));
        }
        return bitmap.pixels[y * bitmap.width + x];
    }

    /** World position sampled for a texel: its centre, pulled onto the triangle. */
    public void texelWorldPosition(final int texel, final double[] out) {
        final int w = width;
        final int h = height;
        weights((texel % w + 0.5) * lengthU / w, (texel / w + 0.5) * lengthV / h, out);
        final double w0 = out[0];
        final double w1 = out[1];
        final double w2 = out[2];
        for (int axis = 0; axis < 3; axis++) {
            out[axis] = w0 * corners[axis] + w1 * corners[3 + axis] + w2 * corners[6 + axis];
        }
    }

    /** Unit grid coordinates of a world point in the triangle's plane, into {@code uv}. */
    public void uvAt(final double x, final double y, final double z, final double[] uv) {
        final double dx = x - originX;
        final double dy = y - originY;
        final double dz = z - originZ;
        uv[0] = lengthU > 0 ? (dx * edge1X + dy * edge1Y + dz * edge1Z) / (lengthU * lengthU) : 0;
        uv[1] = lengthV > 0 ? (dx * edge2X + dy * edge2Y + dz * edge2Z) / (lengthV * lengthV) : 0;
    }

    /** Index of the texel holding a world point, clamped into the grid. */
    public int texelAt(final double x, final double y, final double z) {
        final double[] uv = new double[2];
        uvAt(x, y, z, uv);
        final int w = width;
        final int h = height;
        final int texelX = Math.max(0, Math.min(w - 1, (int) Math.floor(uv[0] * w)));
        final int texelY = Math.max(0, Math.min(h - 1, (int) Math.floor(uv[1] * h)));
        return texelY * w + texelX;
    }

    /**
     * Texture-space perimeter of the triangle in texels of the shown texture, for the mip-map
     * choice when painting it.
     */
    public double uvPerimeter() {
        final int w = width;
        final int h = height;
        double perimeter = 0;
        for (int k = 0; k < 3; k++) {
            final int next = (k + 1) % 3;
            perimeter += Math.hypot((cornerU[next] - cornerU[k]) * w, (cornerV[next] - cornerV[k]) * h);
        }
        return perimeter;
    }

    public boolean isValidTexel(final int x, final int y) {
        return valid[y * width + x];
    }

    /**
     * Allocates the texel arrays the bake writes, zeroed, where missing; the visibility array is
     * made anew when the light count differs.
     */
    public void ensureArrays(final int lights) {
        final int texels = width * height;
        if (lightVisibility == null || lightCount != lights) {
            lightCount = lights;
            lightVisibility = new byte[texels * lights];
        }
        if (indirectR == null) {
            indirectR = new float[texels];
            indirectG = new float[texels];
            indirectB = new float[texels];
            deltaPrevR = new float[texels];
            deltaPrevG = new float[texels];
            deltaPrevB = new float[texels];
            deltaCurR = new float[texels];
            deltaCurG = new float[texels];
            deltaCurB = new float[texels];
        }
    }

    /**
     * Drops the texel arrays once the bake of this resolution is done; only the textures remain.
     * The lightmap counts as baked if it got its direct pass and a composite.
     */
    public void freeArrays() {
        dropArrays();
        baked = directBaked && everComposited;
    }

    /**
     * Ends a generation: the current increment is added to the indirect light and becomes the
     * previous one, and the current one is zeroed.
     *
     * @return the summed per-texel maximum channel of the merged increment
     */
    public double rollover() {
        final float[] curR = deltaCurR;
        final float[] curG = deltaCurG;
        final float[] curB = deltaCurB;
        if (curR == null || indirectR == null) {
            return 0;
        }
        double energy = 0;
        for (final int texel : validTexels) {
            energy += Math.max(Math.abs(curR[texel]), Math.max(Math.abs(curG[texel]), Math.abs(curB[texel])));
            indirectR[texel] += curR[texel];
            indirectG[texel] += curG[texel];
            indirectB[texel] += curB[texel];
            deltaPrevR[texel] = curR[texel];
            deltaPrevG[texel] = curG[texel];
            deltaPrevB[texel] = curB[texel];
            curR[texel] = 0;
            curG[texel] = 0;
            curB[texel] = 0;
        }
        return energy;
    }

    /** Whether the texels are coarser than {@link #fineUnitsPerTexel}. */
    public boolean needsRefine() {
        return fineUnitsPerTexel < unitsPerTexel;
    }

    /**
     * Switches to the fine texel size. The bake state starts over at the new resolution; the
     * shown texture is resampled to it, so what is on screen stays until the next composite.
     */
    public void refine() {
        if (!needsRefine()) {
            return;
        }
        unitsPerTexel = fineUnitsPerTexel;
        final Texture oldShown = shown;
        final int oldWidth = width;
        final int oldHeight = height;
        dropArrays();
        directBaked = false;
        baked = false;
        generation = 0;
        layoutGrid();
        final Texture newShown = newTexture();
        final int[] oldPixels = oldShown.primaryBitmap.pixels;
        final int[] pixels = newShown.primaryBitmap.pixels;
        for (int y = 0; y < height; y++) {
            final int oldY = y * oldHeight / height;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = oldPixels[oldY * oldWidth + x * oldWidth / width];
            }
        }
        back = newTexture();
        shown = newShown;
        final TexturedTriangle target = owner;
        if (target != null) {
            target.setTexture(newShown);
        }
    }

    /** The texture on screen. */
    public Texture shownTexture() {
        return shown;
    }

    /** The texture the next composite is written into. */
    public Texture backTexture() {
        return back;
    }

    /** Publishes the back texture as the shown one. */
    public void swapBuffers() {
        final Texture written = back;
        back = shown;
        shown = written;
    }

    /** Shows composite pixels kept from an earlier bake of the same triangle and resolution. */
    public void restoreComposite(final int[] pixels) {
        System.arraycopy(pixels, 0, shown.primaryBitmap.pixels, 0, width * height);
        shown.resetResampledBitmapCache();
        directBaked = true;
        generation = 1;
        everComposited = true;
        baked = true;
    }

    private void dropArrays() {
        lightVisibility = null;
        indirectR = null;
        indirectG = null;
        indirectB = null;
        deltaPrevR = null;
        deltaPrevG = null;
        deltaPrevB = null;
        deltaCurR = null;
        deltaCurG = null;
        deltaCurB = null;
    }

    /** Sizes the grid for the current texel size and marks the texels that touch the triangle. */
    private void layoutGrid() {
        final int w = Math.max(1, (int) Math.ceil(lengthU / unitsPerTexel));
        final int h = Math.max(1, (int) Math.ceil(lengthV / unitsPerTexel));
        final double texelW = lengthU / w;
        final double texelH = lengthV / h;
        final boolean[] mask = new boolean[w * h];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (overlaps(x * texelW, y * texelH, (x + 1) * texelW, (y + 1) * texelH)) {
                    mask[y * w + x] = true;
                    count++;
                }
            }
        }
        final int[] indices = new int[count];
        for (int texel = 0, i = 0; texel < mask.length; texel++) {
            if (mask[texel]) {
                indices[i++] = texel;
            }
        }
        valid = mask;
        validTexels = indices;
        width = w;
        height = h;
    }

    /** Separating-axis test of a texel rectangle (plane units) against the triangle; touching counts. */
    private boolean overlaps(final double minX, final double minY, final double maxX, final double maxY) {
        final double epsilon = 1e-9 * (lengthU + lengthV);
        if (Math.max(planeX[0], Math.max(planeX[1], planeX[2])) < minX - epsilon
                || Math.min(planeX[0], Math.min(planeX[1], planeX[2])) > maxX + epsilon
                || Math.max(planeY[0], Math.max(planeY[1], planeY[2])) < minY - epsilon
                || Math.min(planeY[0], Math.min(planeY[1], planeY[2])) > maxY + epsilon) {
            return false;
        }
        for (int k = 0; k < 3; k++) {
            final int next = (k + 1) % 3;
            final int other = (k + 2) % 3;
            // Edge normal, turned to point away from the third corner.
            double nx = planeY[next] - planeY[k];
            double ny = planeX[k] - planeX[next];
            if (nx * (planeX[other] - planeX[k]) + ny * (planeY[other] - planeY[k]) > 0) {
                nx = -nx;
                ny = -ny;
            }
            final double edge = nx * planeX[k] + ny * planeY[k];
            final double nearest = Math.min(nx * minX, nx * maxX) + Math.min(ny * minY, ny * maxY);
            if (nearest > edge + epsilon * Math.sqrt(nx * nx + ny * ny)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Barycentric weights of the corners for a point in plane units, into {@code out[0..2]}; a
     * point off the triangle takes the nearest point on its sides.
     */
    private void weights(final double px, final double py, final double[] out) {
        final double x0 = planeX[0];
        final double y0 = planeY[0];
        final double x1 = planeX[1];
        final double y1 = planeY[1];
        final double x2 = planeX[2];
        final double y2 = planeY[2];
        final double det = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2);
        if (Math.abs(det) > 1e-12) {
            final double w0 = ((y1 - y2) * (px - x2) + (x2 - x1) * (py - y2)) / det;
            final double w1 = ((y2 - y0) * (px - x2) + (x0 - x2) * (py - y2)) / det;
            final double w2 = 1 - w0 - w1;
            if (w0 >= 0 && w1 >= 0 && w2 >= 0) {
                out[0] = w0;
                out[1] = w1;
                out[2] = w2;
                return;
            }
        }
        double best = Double.POSITIVE_INFINITY;
        for (int k = 0; k < 3; k++) {
            final int next = (k + 1) % 3;
            final double ex = planeX[next] - planeX[k];
            final double ey = planeY[next] - planeY[k];
            final double length = ex * ex + ey * ey;
            final double t = length > 0
                    ? clampUnit(((px - planeX[k]) * ex + (py - planeY[k]) * ey) / length) : 0;
            final double distance = sq(planeX[k] + t * ex - px) + sq(planeY[k] + t * ey - py);
            if (distance < best) {
                best = distance;
                out[k] = 1 - t;
                out[next] = t;
                out[(k + 2) % 3] = 0;
            }
        }
    }

    /** Fills a texture with the base colour of every texel. */
    private void fillBase(final Texture texture) {
        final int[] pixels = texture.primaryBitmap.pixels;
        for (int texel = 0; texel < pixels.length; texel++) {
            pixels[texel] = 0xFF000000 | baseColorAt(texel);
        }
        texture.resetResampledBitmapCache();
    }

    /** An opaque texture of the grid's size. */
    private Texture newTexture() {
        return new Texture(width, height, MAX_UPSCALE);
    }

    private static double clampUnit(final double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static double sq(final double value) {
        return value * value;
    }
}
