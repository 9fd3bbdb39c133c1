package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Box;
import eu.obvevel.aukio.e3d.geometry.Point2D;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.HiZPyramid;
import eu.obvevel.aukio.e3d.renderer.raster.RenderAggregator;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.StereoEye;
import eu.obvevel.aukio.e3d.renderer.raster.gi.Lightmap;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Batched textured triangle group: one block holds many textured triangles and runs a single shared
 * transform pass for all of them.
 *
 * <p>Per frame it transforms, projects, near-clips and culls every triangle, queueing a
 * {@link MeshTriangle} handle for each surviving triangle into the render aggregator.
 *
 * <p>Triangles straddling the near plane are clipped into a per-slot store (see {@link #clipOffset});
 * a triangle with all three vertices behind the near plane is skipped.
 */
public final class TriangleMeshBlock extends AbstractShape {

  private final double[] world;   // [tri*9]: three world vertices (x,y,z each)
  private final double[] uv;    // [tri*6]: per-vertex u,v
  private final Texture[] textures;
  private final boolean backfaceCull;
  private final int triCount;
  private final MeshTriangle[] handles;
  private final Box boundingBox;

  /**
   * One RGB light value per triangle, lazily allocated white by {@link #ensureGiLight}.
   * {@code null} until allocated.
   */
  private volatile float[] giLight;

  /**
   * Per-triangle lightmaps (see {@link Lightmap}). Lazily allocated; entries lazily attached via
   * {@link #attachLightmapIfAbsent}.
   */
  private volatile Lightmap[] lightmaps;

  /**
   * Per-texture mean-albedo memo, filled lazily from the texture bitmaps.
   */
  private volatile IdentityHashMap<Texture, Color> giAlbedos;

  private final double[][] projX = new double[3][], projY = new double[3][], camZ = new double[3][];
  /** Subpixel-culling epoch in which each triangle was last culled as too small. */
  private final int[] cullEpoch;

  // Near-plane clipping state (straddlers only): clipStore[slot] holds output vertices, 7 doubles
  // each: camX, camY, camZ, u, v, screenX, screenY. clipRef[tri] encodes offset<<3 | count, -1 ⇒
  // unclipped (the three loadScreenVertex loads apply).
  static final int CLIP_STRIDE = 7;
  /**
   * Clipping a triangle against one plane yields at most 4 vertices, so each triangle reserves 4 *
   * 7 = 28 doubles before writing.
   */
  private static final int CLIP_ENTRY = 4 * CLIP_STRIDE;
  private final int[][] clipRef = new int[3][];
  private final double[][] clipStore = new double[3][];
  /** Per-slot companion of the clip store: uvPerimeter(tri) stored at clip offset / CLIP_ENTRY. */
  private final double[][] clipUvPerimeter = new double[3][];
  private final double[] uvPerimeter; // per-triangle texture-space perimeter
  private final double[][] screenPerim = new double[3][]; // screen-space edge-length sum per triangle
  private final int[] clipUsed = new int[3]; // store fill per slot, reset each transform pass

  // Projection scratch: get-top-transform snapshot (12 doubles).
  private final double[] top = new double[12];

  /**
   * The world and uv arrays are kept by reference. The bounding box and uv perimeters are computed
   * once here, so later edits to the arrays are not reflected in them.
   */
  public TriangleMeshBlock(double[] world, double[] uv, Texture[] textures, boolean backfaceCull) {
    this.triCount = textures.length;
    if (world.length != triCount * 9 || uv.length != triCount * 6)
      throw new IllegalArgumentException("array length mismatch");
    this.world = world;
    this.uv = uv;
    this.textures = textures;
    this.backfaceCull = backfaceCull;
    // Null textures are allowed; albedo() returns mid gray for them.
    for (Texture texture : textures)
      if (texture != null && texture.isSdf())
        throw new IllegalArgumentException("SDF textures are not supported in mesh blocks");
    this.handles = new MeshTriangle[triCount];
    for (int tri = 0; tri < triCount; tri++)
      handles[tri] = new MeshTriangle(this, tri, textures[tri]);
    this.cullEpoch = new int[triCount];
    // -1 keeps triangles from being treated as already culled before any epoch matches.
    Arrays.fill(cullEpoch, -1);
    for (int slot = 0; slot < 3; slot++) {
      projX[slot] = new double[triCount * 3];
      projY[slot] = new double[triCount * 3];
      camZ[slot] = new double[triCount * 3];
      clipRef[slot] = new int[triCount];
      Arrays.fill(clipRef[slot], -1);
      // 256 doubles hold 9 reserved entries (256 / 28) before the first growth.
      clipStore[slot] = new double[256];
      clipUvPerimeter[slot] = new double[16];
      screenPerim[slot] = new double[triCount];
    }
    this.uvPerimeter = new double[triCount];
    for (int tri = 0; tri < triCount; tri++) {
      int k = tri * 6;
      double p = 0;
      // Sum of the three uv edge lengths. For example, (0,0),(1,0),(0,1) gives 1 + 1.414 + 1 =
      // 3.414.
      for (int i = 0; i < 3; i++) p += Math.sqrt(
          (uv[k + i * 2] - uv[k + ((i + 1) % 3) * 2]) * (uv[k + i * 2] - uv[k + ((i + 1) % 3) * 2])
              + (uv[k + i * 2 + 1] - uv[k + ((i + 1) % 3) * 2 + 1])
              * (uv[k + i * 2 + 1] - uv[k + ((i + 1) % 3) * 2 + 1]));
      uvPerimeter[tri] = p;
    }
    // With zero triangles the loop never runs and the box stays inverted (min = MAX_VALUE, max =
    // -MAX_VALUE).
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
    for (int i = 0; i < world.length; i += 3) {
      if (world[i] < minX) minX = world[i];
      if (world[i] > maxX) maxX = world[i];
      if (world[i + 1] < minY) minY = world[i + 1];
      if (world[i + 1] > maxY) maxY = world[i + 1];
      if (world[i + 2] < minZ) minZ = world[i + 2];
      if (world[i + 2] > maxZ) maxZ = world[i + 2];
    }
    this.boundingBox = new Box(new Point3D(minX, minY, minZ), new Point3D(maxX, maxY, maxZ));
  }

  /** Number of triangles; indices into the per-triangle arrays and into {@link #triangleWorld}/{@link #triangleUv}. */
  public int triCount() { return triCount; }

  /**
   * Lazily allocates the per-triangle RGB light buffer, initialized to white (255).
   */
  public void ensureGiLight() {
    if (giLight == null) synchronized (this) {
      if (giLight == null) {
        float[] l = new float[triCount * 3];
        Arrays.fill(l, 255f);
        // The buffer is published only after it is filled, so a reader never sees a partly white
        // array.
        giLight = l;
      }
    }
  }

  /** Writes one triangle's light value. No-op before the buffer is allocated. */
  public void setGiLight(int tri, float r, float g, float b) {
    // The volatile field is read once so the null check and the writes use the same array.
    float[] l = giLight;
    if (l == null) return;
    int o = tri * 3;
    l[o] = r;
    l[o + 1] = g;
    l[o + 2] = b;
  }

  /** The lazily-allocated light buffer, or null before allocation. */
  public float[] giLight() { return giLight; }

  /** The triangle's representative albedo: its texture's mean color (sampled), memoized per texture in
   * {@link #giAlbedos}; mid gray for untextured triangles. */
  public Color albedo(int tri) {
    Texture tex = textures[tri];
    if (tex == null) return new Color(128, 128, 128);
    IdentityHashMap<Texture, Color> m = giAlbedos;
    // The map is created under this object's lock, and each albedo is computed under the map's
    // lock. Identity keys mean distinct Texture objects get separate entries even if equal.
    if (m == null) synchronized (this) {
      if (giAlbedos == null) giAlbedos = new IdentityHashMap<>();
      m = giAlbedos;
    }
    synchronized (m) {
      Color c = m.get(tex);
      if (c != null) return c;
      int[] px = tex.primaryBitmap.pixels;
      // About 2048 pixels are sampled. For example, 1,000,000 pixels gives step 488, which is
      // roughly 2050 samples.
      int step = Math.max(1, px.length / 2048);
      long r = 0, g = 0, b = 0;
      int n = 0;
      for (int i = 0; i < px.length; i += step) {
        int p = px[i];
        // Bits 16-23 are red, 8-15 green and 0-7 blue; the top byte is ignored.
        r += (p >> 16) & 0xff;
        g += (p >> 8) & 0xff;
        b += p & 0xff;
        n++;
      }
      c = new Color((int) (r / n), (int) (g / n), (int) (b / n));
      m.put(tex, c);
      return c;
    }
  }

  /** Fills the triangle's world vertices as 9 floats, xyz per vertex. */
  public void triangleVertices(int tri, float[] out) {
    int k = tri * 9;
    for (int i = 0; i < 9; i++) out[i] = (float) world[k + i];
  }

  /** Fills the world vertices in double precision, xyz. */
  public void triangleWorld(int tri, double[] dstXyzXyzXyz) {
    System.arraycopy(world, tri * 9, dstXyzXyzXyz, 0, 9);
  }

  /** Fills the per-vertex texture coordinates, uv. */
  public void triangleUv(int tri, double[] dstUvUvUv) {
    System.arraycopy(uv, tri * 6, dstUvUvUv, 0, 6);
  }

  /**
   * This triangle's lightmap (see {@link Lightmap}), or {@code null} when none is attached.
   */
  public Lightmap lightmapAt(int tri) {
    Lightmap[] maps = lightmaps;
    return maps == null ? null : maps[tri];
  }

  /** Attaches {@code lm} to the triangle unless one is already present, and returns the attached one. */
  public Lightmap attachLightmapIfAbsent(int tri, Lightmap lm) {
    Lightmap[] maps = lightmaps;
    if (maps == null) synchronized (this) {
      if (lightmaps == null) lightmaps = new Lightmap[triCount];
      maps = lightmaps;
    }
    // This unsynchronized read may miss a just-attached map. The locked recheck below then returns
    // the one already present, so lm may be discarded.
    Lightmap raced = maps[tri];
    if (raced != null) return raced;
    synchronized (this) {
      if (maps[tri] == null) maps[tri] = lm;
      return maps[tri];
    }
  }

  @Override
  public Box getBoundingBox() {
    return boundingBox;
  }

  @Override
  public int getTransformWeight(RenderingContext renderingContext) {
    // At least 1 even for an empty block.
    return Math.max(1, triCount);
  }

  /**
   * One shared projection pass over all triangles; queues one handle per surviving triangle.
   */
  @Override
  public void transform(TransformStack stack, RenderAggregator aggregator, RenderingContext ctx) {
    // All per-pass output is indexed by this slot, so it must be 0..2. Passes in different slots
    // do not overwrite each other's projected data.
    int slot = ctx.vertexSlot;
    double[] px = projX[slot], py = projY[slot], cz = camZ[slot];
    int[] cref = clipRef[slot];
    // Clip offsets from an earlier pass in this slot become invalid from here on.
    clipUsed[slot] = 0;
    // Top transform layout: a row-major 3x3 matrix in 0..8, then the translation in 9..11; camera
    // = R * world + t.
    stack.getTopTransform(top);
    double r00 = top[0], r01 = top[1], r02 = top[2];
    double r10 = top[3], r11 = top[4], r12 = top[5];
    double r20 = top[6], r21 = top[7], r22 = top[8];
    double t0 = top[9], t1 = top[10], t2 = top[11];
    double near = ctx.nearPlaneDistance, scale = ctx.projectionScale;
    double cx = ctx.centerCoordinate.x, cy = ctx.centerCoordinate.y, off = ctx.stereoViewportOffsetX;
    HiZPyramid occ = ctx.occlusionPyramid;
    // Whole-block occlusion is tried only when an occlusion pyramid is present and the eye is
    // StereoEye.NONE.
    if (occ != null && ctx.stereoEye == StereoEye.NONE) {
      // Whole-block occlusion test: project the eight bounding-box corners; if any corner is at or
      // behind the near plane the test is skipped and triangles are processed individually.
      occ.blocksTested.incrementAndGet();
      Point3D b1 = boundingBox.p1, b2 = boundingBox.p2;
      double mnx = Double.MAX_VALUE, mny = Double.MAX_VALUE;
      // nearestDepth keeps the largest 1/z, so the test uses the nearest corner's depth.
      double mxx = -Double.MAX_VALUE, mxy = -Double.MAX_VALUE, nearestDepth = -Double.MAX_VALUE;
      boolean provable = true;
      for (int c = 0; c < 8; c++) {
        double wx = (c & 1) != 0 ? b2.x : b1.x;
        double wy = (c & 2) != 0 ? b2.y : b1.y;
        double wz = (c & 4) != 0 ? b2.z : b1.z;
        double ncz = r20 * wx + r21 * wy + r22 * wz + t2;
        // A corner at or behind the near plane cannot be projected meaningfully, so the block-wide
        // test is given up.
        if (ncz <= near) { provable = false; break; }
        double ncx = r00 * wx + r01 * wy + r02 * wz + t0;
        double ncy = r10 * wx + r11 * wy + r12 * wz + t1;
        double nsx = ncx / ncz * scale + cx + off, nsy = ncy / ncz * scale + cy;
        if (nsx < mnx) mnx = nsx;
        if (nsx > mxx) mxx = nsx;
        if (nsy < mny) mny = nsy;
        if (nsy > mxy) mxy = nsy;
        double cornerDepth = 1.0 / ncz;
        if (cornerDepth > nearestDepth) nearestDepth = cornerDepth;
      }
      if (provable && mnx <= mxx && mny <= mxy && occ.occluded(mnx, mny, mxx, mxy, nearestDepth)) {
        occ.blocksCulled.incrementAndGet();
        return;
      }
    }
    double subThr = ctx.subpixelCullingThreshold;
    int subEpoch = ctx.subpixelCullingEpoch;
    double rMinX = ctx.renderMinX, rMaxX = ctx.renderMaxX, rMinY = ctx.renderMinY, rMaxY = ctx.renderMaxY;
    for (int tri = 0, k = 0; tri < triCount; tri++, k += 9) {
      // Skip triangles already culled as subpixel-sized in the current culling epoch.
      if (subThr > 0 && cullEpoch[tri] == subEpoch) continue;
      double x0 = world[k], y0 = world[k + 1], z0 = world[k + 2];
      double ax = r00 * x0 + r01 * y0 + r02 * z0 + t0, ay = r10 * x0 + r11 * y0 + r12 * z0 + t1,
          az = r20 * x0 + r21 * y0 + r22 * z0 + t2;
      double x1 = world[k + 3], y1 = world[k + 4], z1 = world[k + 5];
      double bx = r00 * x1 + r01 * y1 + r02 * z1 + t0, by = r10 * x1 + r11 * y1 + r12 * z1 + t1,
          bz = r20 * x1 + r21 * y1 + r22 * z1 + t2;
      double x2 = world[k + 6], y2 = world[k + 7], z2 = world[k + 8];
      double dx = r00 * x2 + r01 * y2 + r02 * z2 + t0, dy = r10 * x2 + r11 * y2 + r12 * z2 + t1,
          dz = r20 * x2 + r21 * y2 + r22 * z2 + t2;
      boolean in0 = az > near, in1 = bz > near, in2 = dz > near;
      if (!in0 && !in1 && !in2) {
        // Fully behind the near plane.
        cref[tri] = -1;
        continue;
      }
      int v = tri * 3;
      if (in0 && in1 && in2) {
        cref[tri] = -1; // unclipped: the handle reads the three projected vertices directly
        cz[v] = az;
        cz[v + 1] = bz;
        cz[v + 2] = dz;
        double sax = ax / az * scale + cx + off, say = ay / az * scale + cy,
            sbx = bx / bz * scale + cx + off, sby = by / bz * scale + cy,
            sdx = dx / dz * scale + cx + off, sdy = dy / dz * scale + cy;
        px[v] = sax;
        py[v] = say;
        px[v + 1] = sbx;
        py[v + 1] = sby;
        px[v + 2] = sdx;
        py[v + 2] = sdy;
        // Mean view depth and screen-space bounds.
        double meanDepth = (az + bz + dz) / 3;
        double screenMinX = Math.min(sax, Math.min(sbx, sdx)), screenMaxX = Math.max(sax, Math.max(sbx, sdx)),
            screenMinY = Math.min(say, Math.min(sby, sdy)), screenMaxY = Math.max(say, Math.max(sby, sdy));
        // Published before the subpixel and render-area culls, so the handle's slot state is
        // updated even when the triangle is not queued.
        handles[tri].publishSlotState(slot, meanDepth, screenMinY, screenMaxY, screenMinX, screenMaxX);
        // Subpixel cull: both screen dimensions under the threshold.
        if (subThr > 0 && screenMaxX - screenMinX < subThr && screenMaxY - screenMinY < subThr) {
          cullEpoch[tri] = subEpoch;
          continue;
        }
        // Render-area cull: skip triangles whose bounds lie entirely outside the render area.
        if (screenMaxX < rMinX || screenMinX >= rMaxX || screenMaxY < rMinY || screenMinY >= rMaxY) continue;
        // Screen-space edge-length sum.
        double pdx = sax - sbx, pdy = say - sby, qdx = sax - sdx, qdy = say - sdy, rdx = sbx - sdx, rdy = sby - sdy;
        // Only written for queued unclipped triangles. For clipped or culled triangles this slot's
        // value is left from an earlier pass.
        screenPerim[slot][tri] =
            Math.sqrt(pdx * pdx + pdy * pdy) + Math.sqrt(qdx * qdx + qdy * qdy) + Math.sqrt(rdx * rdx + rdy * rdy);
        aggregator.queueShapeForRendering(handles[tri]);
      } else {
        clipAndQueue(tri, v, slot, ax, ay, az, bx, by, bz, dx, dy, dz, in0, in1, in2, near, cref,
            aggregator, ctx);
      }
    }
  }

  private void clipAndQueue(int tri, int v, int slot, double ax, double ay, double az,
                            double bx, double by, double bz, double dx, double dy, double dz,
                            boolean in0, boolean in1, boolean in2, double near, int[] cref,
                            RenderAggregator aggregator, RenderingContext ctx) {
    // Grow the store on demand; clipUsed resets each transform pass.
    double[] store = clipStore[slot];
    int o = clipUsed[slot];
    // Doubling always frees at least one entry, because the store never holds fewer than 28
    // doubles. The companion array is resized to match the new capacity / CLIP_ENTRY.
    if (o + CLIP_ENTRY > store.length) {
      double[] bigger = new double[store.length * 2];
      System.arraycopy(store, 0, bigger, 0, o);
      store = bigger;
      clipStore[slot] = bigger;
      double[] biggerUvPerimeter = new double[bigger.length / CLIP_ENTRY];
      System.arraycopy(clipUvPerimeter[slot], 0, biggerUvPerimeter, 0, clipUvPerimeter[slot].length);
      clipUvPerimeter[slot] = biggerUvPerimeter;
    }
    int outOff = o;
    // Written before the vertices. A culled result leaves this value to be overwritten by the next
    // clipped triangle.
    clipUvPerimeter[slot][outOff / CLIP_ENTRY] = uvPerimeter[tri];
    double scale = ctx.projectionScale, cx = ctx.centerCoordinate.x, cy = ctx.centerCoordinate.y,
        off = ctx.stereoViewportOffsetX;
    double[] cx3 = {ax, bx, dx}, cy3 = {ay, by, dy}, cz3 = {az, bz, dz};
    boolean[] in3 = {in0, in1, in2};
    int k = tri * 6;
    int n = 0;
    double depth = 0; // sum of output vertex depths
    for (int i = 0; i < 3; i++) {
      int j = (i + 1) % 3;
      // Each kept vertex is written before the crossing on its outgoing edge, so the output
      // polygon keeps the triangle's winding order.
      if (in3[i]) {
        store[o++] = cx3[i];
        store[o++] = cy3[i];
        store[o++] = cz3[i];
        store[o++] = uv[k + i * 2];
        store[o++] = uv[k + i * 2 + 1];
        store[o++] = cx3[i] / cz3[i] * scale + cx + off;
        store[o++] = cy3[i] / cz3[i] * scale + cy;
        n++;
        depth += cz3[i];
      }
      if (in3[i] != in3[j]) {
        // Only edges that cross the plane get here, so one end is above near and the other is not,
        // and the divisor is never zero. For example, near=1, cz[i]=2, cz[j]=-2 gives ft=0.25 and
        // iz=1.
        double ft = (near - cz3[i]) / (cz3[j] - cz3[i]);
        double ix = cx3[i] + (cx3[j] - cx3[i]) * ft, iy = cy3[i] + (cy3[j] - cy3[i]) * ft,
            iz = cz3[i] + (cz3[j] - cz3[i]) * ft;
        store[o++] = ix;
        store[o++] = iy;
        store[o++] = iz;
        store[o++] = uv[k + i * 2] + (uv[k + j * 2] - uv[k + i * 2]) * ft;
        store[o++] = uv[k + i * 2 + 1] + (uv[k + j * 2 + 1] - uv[k + i * 2 + 1]) * ft;
        store[o++] = ix / iz * scale + cx + off;
        store[o++] = iy / iz * scale + cy;
        n++;
        depth += iz;
      }
    }
    // A result with fewer than 3 vertices is dropped, and its slot entry is marked unclipped.
    if (n < 3) {
      cref[tri] = -1; // degenerate clip result: culled
      return;
    }
    // The fill is committed only after a usable polygon is written. An early return leaves
    // clipUsed unchanged, so the next clipped triangle overwrites those values. A committed entry
    // takes its whole reservation, so every entry has a companion element of its own.
    clipUsed[slot] = outOff + CLIP_ENTRY;
    // Offset and count share one int: the count (3 or 4 here) sits in the low 3 bits and the store
    // offset above it. For example, offset 56 with 4 vertices gives 56<<3 | 4 = 452.
    cref[tri] = (outOff << 3) | n;
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (int si = 0; si < n; si++) {
      // Fields 5 and 6 of each 7-double vertex are screenX and screenY.
      double sx = store[outOff + si * CLIP_STRIDE + 5], sy = store[outOff + si * CLIP_STRIDE + 6];
      if (sx < minX) minX = sx;
      if (sx > maxX) maxX = sx;
      if (sy < minY) minY = sy;
      if (sy > maxY) maxY = sy;
    }
    // The clipped polygon's mean depth stands in for the unclipped mean.
    handles[tri].publishSlotState(slot, depth / n, minY, maxY, minX, maxX);
    aggregator.queueShapeForRendering(handles[tri]);
  }

  /** View-space depth of vertex i of the triangle in the given slot. */
  double camZ(int slot, int tri, int i) {
    return camZ[slot][tri * 3 + i];
  }

  /** The triangle's texture. */
  public Texture texture(int tri) {
    return textures[tri];
  }

  boolean backfaceCull() {
    return backfaceCull;
  }

  /** Clip store offset if the triangle was clipped against the near plane, else -1. */
  int clipOffset(int slot, int tri) {
    int ref = clipRef[slot][tri];
    // Offset is the high bits; -1 marks an unclipped or skipped triangle.
    return ref < 0 ? -1 : ref >> 3;
  }

  /** Output vertex count of a clipped triangle (always >= 3); valid only when clipOffset >= 0. */
  int clipCount(int slot, int tri) {
    // The low 3 bits hold the count, which can be at most 7.
    return clipRef[slot][tri] & 7;
  }

  /** The slot's clipped output store; regions indexed via clipOffset/clipCount, stride CLIP_STRIDE. */
  double[] clipStore(int slot) {
    return clipStore[slot];
  }

  /** Stored companion value of the clip run starting at {@code clipOffset} (element {@code clipOffset / CLIP_ENTRY}). */
  double clipUvPerimeter(int slot, int clipOffset) {
    return clipUvPerimeter[slot][clipOffset / CLIP_ENTRY];
  }

  /** Texture-space perimeter: sum of the Euclidean uv edge lengths. */
  double uvPerimeter(int tri) {
    return uvPerimeter[tri];
  }

  /** Screen-space edge-length sum of an unclipped triangle in the given slot. */
  double screenPerim(int slot, int tri) {
    return screenPerim[slot][tri];
  }

  /** Loads an unclipped triangle's projected screen position and texture coordinate for one vertex. */
  void loadScreenVertex(Point2D screen, Point2D uv, int slot, int tri, int i, RenderingContext ctx) {
    // Valid only for triangles that took the unclipped path in this slot's latest pass; ctx is not
    // read.
    int v = tri * 3 + i;
    screen.x = projX[slot][v];
    screen.y = projY[slot][v];
    uv.x = this.uv[tri * 6 + i * 2];
    uv.y = this.uv[tri * 6 + i * 2 + 1];
  }
}
