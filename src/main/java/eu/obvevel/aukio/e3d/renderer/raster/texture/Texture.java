package eu.obvevel.aukio.e3d.renderer.raster.texture;

/**
 * Texture for {@code TexturedTriangle}: a primary bitmap plus copies of it resampled to other
 * sizes (mip-maps), picked by the on-screen scale. Texture coordinates are given in texels of the
 * primary bitmap.
 * <p>
 * An SDF texture (see {@link #isSdf()}) instead holds three bitmaps of one size: a signed
 * distance mask that decides per pixel between a foreground and a background colour. It is
 * drawn at any scale without mip-maps.
 */
public class Texture {

    /**
     * Bitmap at the texture's own resolution. For an SDF texture it holds the background colours.
     */
    public final TextureBitmap primaryBitmap;

    /**
     * True when some pixels are not fully opaque. Such textures are drawn in the alpha pass and
     * get no lightmap.
     */
    public boolean hasAlpha;

    /**
     * True to repeat the texture for coordinates outside the bitmap; false clamps them to the edge
     * texels.
     */
    public boolean wrap;

    /**
     * SDF foreground colours, of the same size as {@link #sdfMask}; null for a normal texture.
     */
    public final TextureBitmap sdfForeground;

    /**
     * Signed distance field in the red channel, null for a normal texture. 127.5 lies on the
     * shape's outline, smaller values inside, larger outside; 0 and 255 lie
     * {@link #sdfSpreadTexels} texels inside and outside of it.
     */
    public final TextureBitmap sdfMask;

    /**
     * Distance in texels from the outline at which {@link #sdfMask} reaches 0 or 255.
     */
    public final double sdfSpreadTexels;

    /**
     * Largest magnification for which an upscaled copy of the primary bitmap is made. 1 or less
     * uses the primary bitmap for every magnification.
     */
    private final int maxUpscale;

    /**
     * Lazily made downscaled copies: index k holds the bitmap 2^k times smaller, index 0 is unused.
     * Replaced as a whole by {@link #resetResampledBitmapCache()}. Rendering threads may fill a
     * slot at the same time; they compute equal bitmaps, so either may win.
     */
    private volatile TextureBitmap[] downscaled = new TextureBitmap[32];

    /**
     * Lazily made upscaled copies: index k holds the bitmap 2^k times larger, index 0 is unused.
     */
    private volatile TextureBitmap[] upscaled = new TextureBitmap[32];

    /**
     * Creates an opaque-flagged texture of transparent black pixels, to be filled through
     * {@code primaryBitmap.pixels}.
     *
     * @param maxUpscale largest magnification with a smoothed, upscaled copy of the bitmap
     */
    public Texture(final int width, final int height, final int maxUpscale) {
        this.primaryBitmap = new TextureBitmap(width, height, 1);
        this.maxUpscale = maxUpscale;
        this.sdfForeground = null;
        this.sdfMask = null;
        this.sdfSpreadTexels = 0;
    }

    /**
     * Creates an SDF texture. The three bitmaps must have the same size, since the renderer reads
     * all of them at the mask's texel.
     */
    public Texture(final TextureBitmap background, final TextureBitmap sdfForeground,
                   final TextureBitmap sdfMask, final double sdfSpreadTexels) {
        if (background.width != sdfMask.width || background.height != sdfMask.height
                || sdfForeground.width != sdfMask.width || sdfForeground.height != sdfMask.height) {
            throw new IllegalArgumentException("SDF bitmaps differ in size");
        }
        this.primaryBitmap = background;
        this.sdfForeground = sdfForeground;
        this.sdfMask = sdfMask;
        this.sdfSpreadTexels = sdfSpreadTexels;
        this.maxUpscale = 1;
    }

    public boolean isSdf() {
        return sdfMask != null;
    }

    /**
     * Picks the bitmap for drawing at the given scale.
     *
     * @param scale on-screen pixels per texel of the primary bitmap
     * @return the smallest bitmap that still has at least one texel per pixel; when magnified
     * by 2 or more, an upscaled copy up to the texture's largest upscale
     */
    public TextureBitmap getMipmapForScale(final double scale) {
        if (scale >= 2 && maxUpscale >= 2) {
            int level = 0;
            while (2 << level <= scale && 2 << level <= maxUpscale && level < 30) {
                level++;
            }
            return upscaled(level);
        }
        int level = 0;
        double factor = 1;
        // Halving stops at a 1x1 bitmap.
        while (factor * 0.5 >= scale && (primaryBitmap.width >> level > 1
                || primaryBitmap.height >> level > 1) && level < 30) {
            factor *= 0.5;
            level++;
        }
        return downscaled(level);
    }

    /**
     * Drops the resampled copies. Call it after changing the primary bitmap's pixels, so that
     * they are resampled from the new content.
     */
    public void resetResampledBitmapCache() {
        downscaled = new TextureBitmap[32];
        upscaled = new TextureBitmap[32];
    }

    private TextureBitmap downscaled(final int level) {
        if (level == 0) {
            return primaryBitmap;
        }
        final TextureBitmap[] cache = downscaled;
        TextureBitmap bitmap = cache[level];
        if (bitmap == null) {
            bitmap = downscaled(level - 1).downscaled();
            cache[level] = bitmap;
        }
        return bitmap;
    }

    private TextureBitmap upscaled(final int level) {
        if (level == 0) {
            return primaryBitmap;
        }
        final TextureBitmap[] cache = upscaled;
        TextureBitmap bitmap = cache[level];
        if (bitmap == null) {
            // Each level is resampled from the primary bitmap, not from the level below, so it
            // is interpolated only once.
            bitmap = primaryBitmap.upscaled(1 << level);
            cache[level] = bitmap;
        }
        return bitmap;
    }
}
