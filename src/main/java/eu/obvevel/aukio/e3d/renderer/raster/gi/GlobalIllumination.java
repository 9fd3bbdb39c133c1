package eu.obvevel.aukio.e3d.renderer.raster.gi;

import eu.obvevel.aukio.e3d.diag.EngineConfig;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.GiLightProvider;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon.TriangleMeshBlock;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import eu.obvevel.aukio.e3d.renderer.raster.texture.TextureBitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Background-thread global illumination solver: a generational bake over
 * all render triangles and merged mesh blocks, coarse first, then refined.
 *
 * <h3>Work queue</h3>
 * Each render triangle or block triangle becomes a {@link TriangleBvh.Entry}
 * carrying baked world-space vertices, centroid, normal and an optional
 * {@link Lightmap}. The entries feed both the BVH used for rays and the work
 * queue, which is sorted by camera distance when a camera position source is
 * given.
 *
 * <h3>Generations</h3>
 * All workers run {@code processEntry}; what it does depends on the
 * generation: 0 is the stage-1 centroid direct pass, 1 the per-texel direct
 * (shadow visibility) pass of attached lightmaps, 2 and up bounce passes.
 * Workers grab items through an atomic cursor; once the queue is drained and
 * no item is in flight, the generation rolls over under a lock: deltas merge
 * into the indirect light and the next queue is built. The coarse phase runs
 * generations 0, 2, 1, 3, ...; when its mean delta falls below the threshold
 * or the generation cap is reached, lightmaps eligible for stage 4 are
 * refined and the fine phase starts at generation 1. The fine phase ends the
 * same way, after which the texel arrays are freed and only the composites
 * remain.
 *
 * <h3>Live updates</h3>
 * The snapshot (triangles, lights, BVH) is rebuilt when the global render
 * list version or the light signature changes, at most once per
 * {@link #MIN_REBUILD_MS}. Stage-1/2 centroid results survive rebuilds
 * through {@link GiCentroidCache}, composited lightmaps through
 * {@link LightmapCache}.
 *
 * <h3>Catch-up</h3>
 * After the bake has converged, a scan (at most every
 * {@link #CATCHUP_INTERVAL_MS}, and only after the camera moved a quarter of
 * the smallest stage radius) re-evaluates stage eligibility and queues
 * entries that came into range: new block lightmaps, lightmaps needing
 * refinement or a direct pass, and centroid entries that have not bounced
 * yet. Workers drain this queue one entry at a time.
 *
 * <p>Debug output is enabled with {@code -De3d.gi.debug=true}.
 */
public class GlobalIllumination implements GiLightProvider {

  /** Maximum tracked lights (the visibility bitmask width), read on each
   * call. */
  private static int maxTrackedLights() {
    // Read per call, so changing the property affects the next pass. The bitmask is a long, so
    // values above 64 cannot all be stored.
    return Integer.getInteger("e3d.gi.maxLights", 16);
  }

  private static final boolean DEBUG = Boolean.getBoolean("e3d.gi.debug");

  /** Lambertian BRDF factor 1/PI applied to gathered irradiance. */
  private static final double BOUNCE_GAIN = 1.0 / Math.PI;

  /** Shadow/gather normal offset in world units. */
  private static final double ORIGIN_EPSILON = 0.5;

  /** Shadow-ray termination before the light, keeps contact points lit. */
  private static final double LIGHT_EPSILON = 1.0;

  /** Poll interval once the bake has converged. */
  private static final long IDLE_SLEEP_MS = 250;

  /** Interval between live composite updates while baking. */
  private static final long COMPOSITE_INTERVAL_MS = 500;

  /** Scale of the sky light delivered by bounce rays that miss all
   * geometry. */
  private static final double SKY_SCALE =
      Double.parseDouble(System.getProperty("e3d.gi.skyScale", "0.5"));

  /** Hard cap on the generations per phase. */
  private static final int MAX_GENERATIONS =
      Integer.parseInt(System.getProperty("e3d.gi.generations", "6"));

  /** Texel size factor of the coarse (stage-3) block lightmaps. */
  private static final double STAGE3_TEXEL_FACTOR =
      Double.parseDouble(System.getProperty("e3d.gi.stage3TexelFactor", "4"));

  /**
   * Example: base 2 world units per texel gives 8 with the default factor 4, about 1/16 of the
   * fine texel count.
   */
  public static double lightmapUnitsPerTexel(double base) {
    return base * STAGE3_TEXEL_FACTOR;
  }

  /** Hemisphere samples per texel or centroid per generation. */
  private static final int SAMPLES_PER_GENERATION =
      Integer.parseInt(System.getProperty("e3d.gi.samples", "8"));
  /**
   * Compared with the mean per-unit max-channel change of a generation, on the 0 to 255 channel
   * scale.
   */
  private static final double DELTA_THRESHOLD =
      Double.parseDouble(System.getProperty("e3d.gi.deltaThreshold", "0.5"));
  private static final boolean DESPECKLE =
      Boolean.parseBoolean(System.getProperty("e3d.gi.despeckle", "true"));

  /** Minimum milliseconds between two rebuilds, coalescing rebuild bursts.
   * The first rebuild is never delayed. */
  private static final long MIN_REBUILD_MS =
      Long.parseLong(System.getProperty("e3d.gi.minRebuildMs", "1000"));

  private final ShapeCollection shapes;
  private final LightingManager lightingManager;
  private final int threadCount;

  /** Camera position source for proximity priority; null = scan order. */
  private final Supplier<Point3D> cameraPosition;
  private final List<Thread> threads = new ArrayList<>();
  private volatile boolean running;

  /** Snapshot handed to the GI threads on each rebuild. */
  private volatile Snapshot snapshot;

  /** Per-entry lighting state, keyed by polygon or entry. */
  private final ConcurrentHashMap<Object, GiState> states =
      new ConcurrentHashMap<>();

  /** Last seen list version and light signature for the rebuild trigger. */
  private int lastSeenRenderListVersion = -1;
  /**
   * NaN compares unequal to everything, so the first signature check triggers a rebuild, and no
   * cache entry matches before the first rebuild.
   */
  private double lastLightSignature = Double.NaN;
  private long lastRebuildTime;

  private final AtomicBoolean rebuildInFlight = new AtomicBoolean();

  private volatile long lastCompositeUpdate;
  private final AtomicBoolean compositeUpdateInFlight = new AtomicBoolean();

  private final Object genLock = new Object();

  /** The bake result cache: per-lightmap pixels restored on reattach,
   * signature- and resolution-invalidated; only for lightmaps without an
   * owner, keyed by world texel origin. */
  private final LightmapCache lightmapCache =
      new LightmapCache(EngineConfig.getGiLightmapCacheEntries());

  /** Stage-1/2 results for entries, keyed by world vertices, so an
   * unchanged triangle keeps its results across rebuilds. */
  private final GiCentroidCache centroidCache =
      new GiCentroidCache(EngineConfig.getGiCentroidCacheEntries());

  /** Catch-up scan throttle: last evaluation time and camera position. */
  private long lastCatchUpEval;
  private double lastEvalCamX = Double.NaN;
  private double lastEvalCamY, lastEvalCamZ;
  private final AtomicBoolean catchUpScanInFlight = new AtomicBoolean();

  private volatile Double stage2RadiusOverride;
  private volatile Double stage3RadiusOverride;
  private volatile Double stage4RadiusOverride;
  private volatile Double meshUnitsPerTexelOverride;

  /** Monitor snapshot of the solver. */
  public static final class Status {
    public boolean running;
    public boolean baked;
    public boolean finePhase;
    public int generation;
    /** 0 = converged, 1 = stage-1 pass, 2 = global bounce, 3 = other coarse
     * generations, 4 = fine phase. */
    public int stage;
    public int entries;
    public int queueLength;
    public int queueDone;
    /** How far the queue reached, as world distance from camera. */
    public double coveredDistance = Double.NaN;
    public int stage2eligible;
    public int stage3eligible;
    public int stage4eligible;
    public int catchUpPending;
    public int cacheSize;
    public int centroidCacheSize;
    public double stage2Radius;
    public double stage3Radius;
    public double stage4Radius;
  }

  public Status getStatus() {
    Status status = new Status();
    status.running = running;
    status.cacheSize = lightmapCache.size();
    status.centroidCacheSize = centroidCache.size();
    status.stage2Radius = stage2Radius();
    status.stage3Radius = stage3Radius();
    status.stage4Radius = stage4Radius();
    Snapshot currentSnapshot = snapshot;
    if (currentSnapshot == null) {
      return status;
    }
    status.entries = currentSnapshot.entries.size();
    status.baked = currentSnapshot.baked;
    status.finePhase = currentSnapshot.finePhase;
    status.generation = currentSnapshot.generation;
    if (status.baked) {
      status.stage = 0;
    } else if (currentSnapshot.finePhase) {
      status.stage = 4;
    } else if (currentSnapshot.generation == 0) {
      status.stage = 1;
    } else if (currentSnapshot.generation == 2) {
      status.stage = 2;
    } else {
      status.stage = 3;
    }
    status.queueLength = currentSnapshot.queue.length;
    // Fields are read one by one without genLock, so a status can mix values from both sides of a
    // rollover.
    int cursorSnapshot =
        Math.min(currentSnapshot.cursor.get(), currentSnapshot.queue.length);
    status.queueDone = cursorSnapshot;
    // Distances are set only when a camera is known. Later generations' queues keep the distance
    // order of queueAll.
    if (cameraPosition != null && currentSnapshot.queue.length > 0) {
      TriangleBvh.Entry cursorEntry =
          currentSnapshot.queue[cursorSnapshot < currentSnapshot.queue.length
              ? cursorSnapshot
              : currentSnapshot.queue.length - 1];
      status.coveredDistance = Math.sqrt(cursorEntry.distance);
    }
    status.stage2eligible = currentSnapshot.eligible2;
    status.stage3eligible = currentSnapshot.eligible3;
    status.stage4eligible = currentSnapshot.eligible4;
    status.catchUpPending = currentSnapshot.catchUpQueue.size();
    return status;
  }

  /**
   * Per-triangle solver state. {@code direct} is the direct-light-only
   * shading; {@code indirect} accumulates the bounce deltas. Written mostly
   * by one worker at a time, read by others for the bounces, hence
   * volatile.
   */
  private static class GiState {
    volatile float indirectR;
    volatile float indirectG;
    volatile float indirectB;
    volatile float directR;
    volatile float directG;
    volatile float directB;
    /** Previous generation's delta, read by next-generation bounce rays. */
    float deltaPrevR;
    float deltaPrevG;
    float deltaPrevB;
    float deltaCurR;
    float deltaCurG;
    float deltaCurB;
    /** Per-light visibility from the stage-1 pass. {@code knownBits} marks
     * the light slots that were computed (visibility of other slots is
     * unknown). */
    volatile long visibleBits;
    volatile long knownBits;
    /** At least one bounce delta has been gathered for this state. */
    volatile boolean bounced;
    /** A stage-1 direct pass has been run (or restored) for this state. */
    volatile boolean directDone;
    /** Restored from the centroid cache: stage-1 work is skipped. */
    volatile boolean restored;
  }

  private static Object stateKey(TriangleBvh.Entry entry) {
    return entry.polygon != null ? entry.polygon : entry;
  }

  public GlobalIllumination(ShapeCollection shapes,
                            LightingManager lightingManager,
                            int threadCount) {
    this(shapes, lightingManager, threadCount, null);
  }

  public GlobalIllumination(ShapeCollection shapes,
                            LightingManager lightingManager,
                            int threadCount,
                            Supplier<Point3D> cameraPosition) {
    this.shapes = shapes;
    this.lightingManager = lightingManager;
    // At least one worker, even for a zero or negative count.
    this.threadCount = Math.max(1, threadCount);
    this.cameraPosition = cameraPosition;
  }

  /** Stage radius overrides (null = engine config), read on each use. */
  public void setRadiusOverrides(Double stage2,
                                 Double stage3,
                                 Double stage4) {
    stage2RadiusOverride = stage2;
    stage3RadiusOverride = stage3;
    stage4RadiusOverride = stage4;
  }

  /** Override of {@code gi.meshUnitsPerTexel} (null = config). */
  public void setMeshUnitsPerTexelOverride(Double unitsPerTexel) {
    meshUnitsPerTexelOverride = unitsPerTexel;
  }

  /** Current effective stage radii, world units (0 = stage off). */
  private double stage2Radius() {
    Double override = stage2RadiusOverride;
    return override != null ? override.doubleValue()
        : EngineConfig.getGiStage2Radius();
  }

  private double stage3Radius() {
    Double override = stage3RadiusOverride;
    return override != null ? override.doubleValue()
        : EngineConfig.getGiStage3Radius();
  }

  private double stage4Radius() {
    Double override = stage4RadiusOverride;
    return override != null ? override.doubleValue()
        : EngineConfig.getGiStage4Radius();
  }

  private double meshUnitsPerTexel() {
    Double override = meshUnitsPerTexelOverride;
    return override != null ? override.doubleValue()
        : EngineConfig.getGiMeshUnitsPerTexel();
  }

  public void start() {
    if (running) {
      return;
    }
    running = true;
    // Registered before the workers start. Until the first snapshot, every query answers visible
    // with no indirect light.
    lightingManager.setGiProvider(this);
    for (int index = 0; index < threadCount; index++) {
      Thread thread = new Thread(this::workLoop, "e3d-gi-" + index);
      thread.setDaemon(true);
      // Lowest priority so the bake does not compete with rendering.
      thread.setPriority(Thread.MIN_PRIORITY);
      threads.add(thread);
      thread.start();
    }
  }

  public void stop() {
    running = false;
    lightingManager.setGiProvider(null);
    // Interrupting wakes sleeping workers, which return on InterruptedException. A worker inside
    // an entry finishes it, then sees running false.
    for (Thread thread : threads) {
      thread.interrupt();
    }
    threads.clear();
  }

  public boolean isRunning() {
    return running;
  }

  /** Whether the current snapshot's full bake has converged. */
  public boolean isConverged() {
    Snapshot currentSnapshot = snapshot;
    return currentSnapshot != null && currentSnapshot.baked;
  }

  /** Current snapshot's work-item count (non-blocking; diagnostic). */
  public int getWorkItemCount() {
    Snapshot currentSnapshot = snapshot;
    return currentSnapshot == null ? 0 : currentSnapshot.entries.size();
  }

  /**
   * Occlusion cache query. Unknown answers (GI not running, or no visibility
   * stored for this polygon/light) count as visible.
   */
  @Override
  public boolean isLightVisible(final SolidPolygon polygon,
                                final LightSource light) {
    Snapshot currentSnapshot = this.snapshot;
    if (currentSnapshot == null) {
      return true;
    }
    Integer lightIdx = currentSnapshot.lightIndex.get(light);
    // Visibility bits live in a long, so light indices of 64 or more cannot be stored and count as
    // visible.
    if (lightIdx == null || lightIdx >= Long.SIZE) {
      return true;
    }
    GiState state = states.get(polygon);
    if (state == null) {
      return true;
    }
    // Lights beyond the tracked count never get a known bit, so they always answer visible.
    long bit = 1L << lightIdx;
    if ((state.knownBits & bit) == 0) {
      return true;
    }
    return (state.visibleBits & bit) != 0;
  }

  /**
   * Indirect light contribution, added on top of direct shading.
   */
  @Override
  public void addIndirectLight(final SolidPolygon polygon,
                               final Color baseColor,
                               final Color result) {
    GiState state = states.get(polygon);
    if (state == null) {
      return;
    }
    // Indirect light is tinted by the base color. Example: indirect 40 on base red 200 adds (int)
    // 31.4 = 31, and the sum is clamped to 255.
    int newR = result.r + (int) (state.indirectR * baseColor.r / 255f);
    int newG = result.g + (int) (state.indirectG * baseColor.g / 255f);
    int newB = result.b + (int) (state.indirectB * baseColor.b / 255f);
    result.set(Math.min(255, newR), Math.min(255, newG), Math.min(255, newB),
        result.a);
  }

  /**
   * Worker loop — one atomic cursor grab, one processEntry, repeat.
   * Generation rollover is attempted whenever the queue is empty. The
   * composite update is idle once the bake converges.
   */
  private void workLoop() {
    // Scratch objects per worker, reused across entries, so rays allocate no per-entry buffers.
    TriangleBvh.Hit hit = new TriangleBvh.Hit();
    double[] pos = new double[3];
    double[] target = new double[3];
    while (running) {
      try {
        maybeRebuildSnapshot();
        Snapshot currentSnapshot = this.snapshot;
        // An empty scene has no BVH, so workers idle until a rebuild brings entries.
        if (currentSnapshot == null || currentSnapshot.entries.isEmpty()) {
          Thread.sleep(100);
          continue;
        }
        if (currentSnapshot.baked) {
          // Converged: drain catch-up work for entries that came into
          // eligible range one at a time; otherwise scan and sleep.
          TriangleBvh.Entry lateEntry = currentSnapshot.catchUpQueue.poll();
          if (lateEntry != null) {
            // A scan can queue an entry again while a worker is still on it (a refined lightmap
            // lacks its direct pass until that worker has run it), so one worker at a time.
            synchronized (lateEntry) {
              runCatchUp(currentSnapshot, lateEntry, hit, pos, target);
            }
          } else {
            scanCatchUp(currentSnapshot);
            Thread.sleep(IDLE_SLEEP_MS);
          }
          continue;
        }
        TriangleBvh.Entry entry = grabEntry(currentSnapshot);
        if (entry != null) {
          try {
            processEntry(currentSnapshot, entry, hit, pos, target);
          } finally {
            // Decremented in finally, so an exception in processEntry cannot leave inFlight high
            // and block the rollover forever.
            currentSnapshot.inFlight.decrementAndGet();
          }
        } else {
          // Generation done or queue drained by siblings: roll over.
          advanceGeneration(currentSnapshot);
          // A short pause so workers waiting on siblings' last items do not spin on genLock.
          Thread.sleep(5);
        }
        long now = System.currentTimeMillis();
        // Only one worker composites at a time. updateComposites returns at once if another
        // composite writer is active.
        if (now - lastCompositeUpdate >= COMPOSITE_INTERVAL_MS) {
          updateComposites(currentSnapshot);
          lastCompositeUpdate = now;
        }
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        // Defensive: keep workers alive across transient bugs.
        e.printStackTrace();
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {
          return;
        }
      }
    }
  }

  /** Takes the next item of the current generation, or null if this
   * generation's queue is drained. Registers the item in {@code inFlight}
   * so the rollover waits for it. */
  private TriangleBvh.Entry grabEntry(final Snapshot currentSnapshot) {
    // inFlight rises before the index is taken, so no sibling can roll the generation over between
    // this grab and its registration. A grab past the end lowers it again.
    currentSnapshot.inFlight.incrementAndGet();
    // Every call advances the cursor, even past the end, so it can exceed the queue length by the
    // number of failed grabs. getStatus clamps it, and the rollover tolerates it.
    int index = currentSnapshot.cursor.getAndIncrement();
    TriangleBvh.Entry[] queue = currentSnapshot.queue;
    if (index >= queue.length) {
      currentSnapshot.inFlight.decrementAndGet();
      return null;
    }
    return queue[index];
  }

  /**
   * The single entry point of all workers: one entry for one generation.
   */
  private void processEntry(final Snapshot currentSnapshot,
                            final TriangleBvh.Entry entry,
                            final TriangleBvh.Hit hit,
                            final double[] pos,
                            final double[] target) {
    // Read once. A sibling's rollover can change the generation mid-entry, and this entry stays in
    // the generation it was grabbed for.
    int generation = currentSnapshot.generation;
    if (generation == 0) {
      stage1Pass(currentSnapshot, entry, pos);
      return;
    }
    // Skip entries outside this generation's eligibility band.
    if (!generationIncludes(entry, generation, currentSnapshot.finePhase)) {
      return;
    }
    // Generation 1 computes the per-texel shadow visibility of attached
    // lightmaps; later generations bounce.
    if (generation == 1) {
      directPass(currentSnapshot, entry, pos);
    } else {
      bouncePass(currentSnapshot, entry, generation, hit, pos, target);
    }
  }

  /**
   * Whether an entry belongs to a generation's working set: generation 0
   * includes everything; per-texel passes (generation 1, and bounces of
   * lightmapped entries from generation 3 on, or from 2 on in the fine
   * phase) need stage-3 eligibility (stage 4 in the fine phase); all other
   * bounce passes need stage-2 eligibility.
   */
  private static boolean generationIncludes(final TriangleBvh.Entry entry,
                                            final int generation,
                                            final boolean finePhase) {
    if (generation == 0) {
      return true;
    }
    Lightmap lightmap = entry.lightmap;
    // The per-texel output rule shared with bouncePass and directIrradiance: coarse generations 3
    // and up, fine generations 2 and up. Coarse generation 2 on a lightmapped entry is still a
    // centroid bounce.
    boolean perTexel =
        lightmap != null && (generation >= 3 || finePhase && generation >= 2);
    boolean perTexelPass = perTexel || generation == 1;
    if (!perTexelPass) {
      // Centroid bounce passes use the stage-2 band.
      return (entry.eligibleStages & 1) != 0;
    }
    // Examples: coarse generation 1 or 3 needs bit 2, fine generation 1 or 2 needs bit 4, coarse
    // generation 2 needs bit 1. Entries without a lightmap also pass for generation 1 and then
    // return early in directPass.
    return (entry.eligibleStages & (finePhase ? 4 : 2)) != 0;
  }

  /**
   * The eligible work queue for a pass: the full distance-sorted queue for
   * generation 0, a filtered copy (distance order kept) otherwise.
   */
  private static TriangleBvh.Entry[] eligibleQueue(final Snapshot currentSnapshot,
                                                   final int generation,
                                                   final boolean finePhase) {
    // Generation 0 shares the full array rather than copying it.
    if (generation == 0) {
      return currentSnapshot.queueAll;
    }
    return Arrays.stream(currentSnapshot.queueAll)
        .filter(entry -> generationIncludes(entry, generation, finePhase))
        .toArray(TriangleBvh.Entry[]::new);
  }

  /**
   * Stage-1 pass (generation 0): the direct light at the entry's centroid,
   * including per-light shadow visibility bits stored in its state. Resets
   * the indirect light and shows the direct result as a uniform shade on
   * blocks and not yet composited lightmaps.
   */
  private void stage1Pass(final Snapshot currentSnapshot,
                          final TriangleBvh.Entry entry,
                          final double[] pos) {
    GiState cached = states.get(stateKey(entry));
    // Restored states keep their direct and indirect light. Rerunning would zero the indirect
    // light.
    if (cached != null && cached.restored) {
      // Stage-1/2 results already restored from the centroid cache.
      return;
    }
    Lightmap lightmap = entry.lightmap;
    double normalX = entry.normal[0];
    double normalY = entry.normal[1];
    double normalZ = entry.normal[2];
    // Offsetting the origin along the normal keeps shadow rays from hitting their own triangle.
    double originX = entry.centroidX + normalX * ORIGIN_EPSILON;
    double originY = entry.centroidY + normalY * ORIGIN_EPSILON;
    double originZ = entry.centroidZ + normalZ * ORIGIN_EPSILON;
    // Only the first maxTrackedLights lights are tested or added to the centroid direct light. The
    // rest contribute nothing here.
    int tracked = Math.min(currentSnapshot.lights.size(), maxTrackedLights());
    boolean[] visible = new boolean[tracked];
    double r = currentSnapshot.ambientR;
    double g = currentSnapshot.ambientG;
    double b = currentSnapshot.ambientB;
    for (int li = 0; li < tracked; li++) {
      LightSource light = currentSnapshot.lights.get(li);
      visible[li] = shadowTest(currentSnapshot, originX, originY, originZ,
          normalX, normalY, normalZ, light);
      if (!visible[li]) {
        continue;
      }
      Point3D lightPos = light.getPosition();
      double dx = lightPos.x - originX;
      double dy = lightPos.y - originY;
      double dz = lightPos.z - originZ;
      double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (distance < 1e-4) {
        continue;
      }
      double cosine = (normalX * dx + normalY * dy + normalZ * dz) / distance;
      if (cosine <= 0) {
        continue;
      }
      // Example: at distance 100 the factor is 1 / (1 + 1) = 0.5, and at 300 it is 1 / (1 + 9) =
      // 0.1.
      double attenuation = 1.0 / (1.0 + 0.0001 * distance * distance);
      double part = cosine * attenuation * light.getIntensity();
      Color lightColor = light.getColor();
      r += lightColor.r * part;
      g += lightColor.g * part;
      b += lightColor.b * part;
    }
    GiState state =
        states.computeIfAbsent(stateKey(entry), key -> new GiState());
    // Locked so that visibility, direct light and the reset are seen together by the rollover,
    // which locks the same state.
    synchronized (state) {
      // Only slots below the tracked count are written. Bits above it keep whatever they held.
      for (int li = 0; li < tracked; li++) {
        long bit = 1L << li;
        state.visibleBits = visible[li] ? state.visibleBits | bit
            : state.visibleBits & ~bit;
        state.knownBits |= bit;
      }
      // Clamped to the 0 to 255 channel range used by every reader.
      state.directR = (float) Math.min(255, r);
      state.directG = (float) Math.min(255, g);
      state.directB = (float) Math.min(255, b);
      // Fresh direct base discards any earlier indirect samples.
      state.indirectR = 0;
      state.indirectG = 0;
      state.indirectB = 0;
      state.deltaPrevR = 0;
      state.deltaPrevG = 0;
      state.deltaPrevB = 0;
      state.bounced = false;
      state.directDone = true;
    }
    if (entry.block != null) {
      entry.block.setGiLight(entry.blockTri, state.directR, state.directG,
          state.directB);
    }
    // Only owners not yet composited get the uniform shade, so a real composite is never
    // overwritten.
    if (lightmap != null && !lightmap.everComposited && lightmap.owner != null) {
      // Uniform shade until the first composite writes real texels.
      lightmap.owner.setGiShade(state.directR, state.directG, state.directB);
    }
  }

  /**
   * Direct pass (generation 1): computes the per-texel shadow visibility of
   * every tracked light into the lightmap. The composite and the bounce
   * passes read it.
   */
  private void directPass(final Snapshot currentSnapshot,
                          final TriangleBvh.Entry entry,
                          final double[] pos) {
    int lightCount = currentSnapshot.lights.size();
    int tracked = Math.min(lightCount, maxTrackedLights());
    Lightmap lightmap = entry.lightmap;
    if (lightmap == null) {
      return;
    }
    // A lightmap gets its visibility at most once while directBaked is set. Repeated or late queue
    // items do nothing.
    if (lightmap.directBaked) {
      return;
    }
    // Arrays are sized by the snapshot's full light count. compositeLightmap skips lightmaps whose
    // light count differs, since the stride would be wrong.
    lightmap.ensureArrays(lightCount);
    for (final int texel : lightmap.validTexels) {
      lightmap.texelWorldPosition(texel, pos);
      double originX = pos[0] + lightmap.normalX * ORIGIN_EPSILON;
      double originY = pos[1] + lightmap.normalY * ORIGIN_EPSILON;
      double originZ = pos[2] + lightmap.normalZ * ORIGIN_EPSILON;
      for (int li = 0; li < tracked; li++) {
        // Encoding: 1 visible, 2 shadowed. Readers test only for 2, so any other value, including
        // slots of lights past the tracked count, reads as visible. The stride is the full light
        // count. Example: texel 7, 3 lights, light 1 → index 22.
        lightmap.lightVisibility[texel * lightCount + li] = shadowTest(
            currentSnapshot, originX, originY, originZ, lightmap.normalX,
            lightmap.normalY, lightmap.normalZ,
            currentSnapshot.lights.get(li)) ? (byte) 1 : (byte) 2;
      }
    }
    // generation >= 1 is what updateComposites and runCatchUp check before compositing or
    // bouncing.
    lightmap.generation = 1;
    lightmap.directBaked = true;
  }

  /**
   * Every later generation: the delta of the triangle (or of each texel) is
   * computed and stored. All threads take new entries until they are
   * exhausted for a generation; at the rollover, the delta is added to the
   * indirect light and the next generation is built.
   */
  private void bouncePass(final Snapshot currentSnapshot,
                          final TriangleBvh.Entry entry,
                          final int generation,
                          final TriangleBvh.Hit hit,
                          final double[] pos,
                          final double[] target) {
    // Per-texel bounce for lightmapped entries: writes deltaCur per texel.
    Lightmap lightmap = entry.lightmap;
    if (lightmap != null
        && (generation >= 3 || currentSnapshot.finePhase && generation >= 2)) {
      if (lightmap.baked) {
        return;
      }
      double normalX = lightmap.normalX;
      double normalY = lightmap.normalY;
      double normalZ = lightmap.normalZ;
      for (int texel : lightmap.validTexels) {
        lightmap.texelWorldPosition(texel, pos);
        double originX = pos[0] + normalX * ORIGIN_EPSILON;
        double originY = pos[1] + normalY * ORIGIN_EPSILON;
        double originZ = pos[2] + normalZ * ORIGIN_EPSILON;
        float meanR = 0;
        float meanG = 0;
        float meanB = 0;
        // Running mean: mean_n = mean_{n-1} + (x - mean_{n-1}) / n. Example: samples 10, 20 give
        // 10, then 15.
        for (int sample = 1; sample <= SAMPLES_PER_GENERATION; sample++) {
          gatherTarget(currentSnapshot, generation, normalX, normalY, normalZ,
              originX, originY, originZ, hit, target);
          meanR += (target[0] - meanR) / sample;
          meanG += (target[1] - meanG) / sample;
          meanB += (target[2] - meanB) / sample;
        }
        lightmap.deltaCurR[texel] = meanR;
        lightmap.deltaCurG[texel] = meanG;
        lightmap.deltaCurB[texel] = meanB;
      }
      return;
    }
    // Entries without a lightmap bounce only in coarse generation 2. In later coarse generations
    // they can still be queued through the stage-2 band, but they do no work here.
    if (lightmap == null
        && (generation >= 3 || currentSnapshot.finePhase)) {
      return;
    }
    // A restored state that already bounced needs no new work.
    GiState seed = states.get(stateKey(entry));
    // deltaCur stays 0 for this state, so the rollover adds nothing to its indirect light.
    if (seed != null && seed.restored && seed.bounced) {
      return;
    }
    double normalX = entry.normal[0];
    double normalY = entry.normal[1];
    double normalZ = entry.normal[2];
    double originX = entry.centroidX + normalX * ORIGIN_EPSILON;
    double originY = entry.centroidY + normalY * ORIGIN_EPSILON;
    double originZ = entry.centroidZ + normalZ * ORIGIN_EPSILON;
    float meanR = 0;
    float meanG = 0;
    float meanB = 0;
    for (int sample = 1; sample <= SAMPLES_PER_GENERATION; sample++) {
      gatherTarget(currentSnapshot, generation, normalX, normalY, normalZ,
          originX, originY, originZ, hit, target);
      meanR += (target[0] - meanR) / sample;
      meanG += (target[1] - meanG) / sample;
      meanB += (target[2] - meanB) / sample;
    }
    GiState state =
        states.computeIfAbsent(stateKey(entry), key -> new GiState());
    synchronized (state) {
      state.deltaCurR = meanR;
      state.deltaCurG = meanG;
      state.deltaCurB = meanB;
      state.bounced = true;
    }
  }

  /**
   * Gather sampler: traces one random hemisphere ray and writes the
   * irradiance the hit surface delivers, scaled by BOUNCE_GAIN (Lambert) —
   * direct (optionally plus indirect) or the previous delta depending on the
   * generation. Misses deliver the sky light (times SKY_SCALE).
   */
  private void gatherTarget(final Snapshot currentSnapshot,
                            final int generation,
                            final double normalX,
                            final double normalY,
                            final double normalZ,
                            final double originX,
                            final double originY,
                            final double originZ,
                            final TriangleBvh.Hit hit,
                            final double[] out) {
    out[0] = 0;
    out[1] = 0;
    out[2] = 0;
    // Directions are denser near the normal, so plain averaging of samples already applies the
    // cosine weight.
    double[] direction = cosineHemisphere(normalX, normalY, normalZ,
        ThreadLocalRandom.current());
    if (!currentSnapshot.bvh.nearest(originX, originY, originZ, direction[0],
        direction[1], direction[2], hit)) {
      if (currentSnapshot.skyEnabled) {
        out[0] = BOUNCE_GAIN * currentSnapshot.skyR * SKY_SCALE;
        out[1] = BOUNCE_GAIN * currentSnapshot.skyG * SKY_SCALE;
        out[2] = BOUNCE_GAIN * currentSnapshot.skyB * SKY_SCALE;
      }
      return;
    }
    // Generation 2 gathers direct light; coarse generation 3 gathers the
    // total (direct + indirect); in the fine phase generation 2 adds the
    // indirect light of non-lightmapped hits. Other generations gather the
    // previous generation's delta.
    boolean gathersStage2Total = !currentSnapshot.finePhase && generation == 3;
    boolean gathersPlainTotal = gathersStage2Total
        || currentSnapshot.finePhase && generation == 2
        && hit.entry.lightmap == null;
    double energyR;
    double energyG;
    double energyB;
    // Also true for fine generation 2, since the generation test ignores the phase.
    if (generation == 2 || gathersStage2Total) {
      double[] irradiance = directIrradiance(currentSnapshot, hit, generation);
      double hitR = irradiance[0];
      double hitG = irradiance[1];
      double hitB = irradiance[2];
      if (gathersPlainTotal) {
        GiState hitState = states.get(stateKey(hit.entry));
        if (hitState != null) {
          hitR += hitState.indirectR;
          hitG += hitState.indirectG;
          hitB += hitState.indirectB;
        }
      }
      energyR = hitR;
      energyG = hitG;
      energyB = hitB;
    } else if (hit.entry.lightmap != null) {
      // Lightmapped hit: the previous generation's per-texel delta.
      Lightmap hitLightmap = hit.entry.lightmap;
      float[] prevR = hitLightmap.deltaPrevR;
      // out was zeroed on entry, so this sample averages in as 0.
      if (prevR == null) {
        // No delta arrays on the hit lightmap; contributes nothing.
        return;
      }
      int hitTexel = hitLightmap.texelAt(hit.pointX, hit.pointY, hit.pointZ);
      energyR = prevR[hitTexel];
      energyG = hitLightmap.deltaPrevG[hitTexel];
      energyB = hitLightmap.deltaPrevB[hitTexel];
    } else {
      // Centroid hit: the previous generation's delta of its state.
      GiState hitState = states.get(stateKey(hit.entry));
      if (hitState == null) {
        return;
      }
      energyR = hitState.deltaPrevR;
      energyG = hitState.deltaPrevG;
      energyB = hitState.deltaPrevB;
    }
    Color hitColor = colorOf(hit.entry);
    // Example: albedo 200 and energy 100 give 0.3183 * 200 * 100 / 255 ≈ 25.0.
    out[0] = BOUNCE_GAIN * hitColor.r * energyR / 255.0;
    out[1] = BOUNCE_GAIN * hitColor.g * energyG / 255.0;
    out[2] = BOUNCE_GAIN * hitColor.b * energyB / 255.0;
  }

  /**
   * Tries to advance one generation. The generation is done when the cursor
   * has passed the end of the queue and no entries are in flight.
   */
  private void advanceGeneration(final Snapshot currentSnapshot) {
    synchronized (genLock) {
      if (currentSnapshot.baked) {
        return;
      }
      // Both conditions are needed. The cursor passes the end as soon as every item is handed out,
      // but the last items may still be running in siblings.
      if (currentSnapshot.cursor.get() < currentSnapshot.queue.length
          || currentSnapshot.inFlight.get() > 0) {
        return;
      }
      // A rebuild may have replaced the snapshot. Rolling over the discarded one would only waste
      // the lock.
      if (currentSnapshot != snapshot) {
        return;
      }
      int finished = currentSnapshot.generation;
      // Convergence measure: summed max-channel change over every entry,
      // normalized by the number of items that did work this generation.
      double energy = 0;
      long units = 0;
      // Generations 0 and 1 write no deltas, so there is nothing to merge after them. Energy is
      // summed over every lightmap and state, but units count only the items that worked this
      // generation.
      if (finished >= 2) {
        // Lightmap texels count as units only in the band that did per-texel work: stage 3 (bit 2)
        // in the coarse phase, stage 4 (bit 4) in the fine phase.
        int bit = currentSnapshot.finePhase ? 4 : 2;
        for (Lightmap lightmap : currentSnapshot.lightmaps) {
          if (lightmap.deltaCurR == null) {
            continue;
          }
          energy += lightmap.rollover();
          if ((lightmap.eligibleStages & bit) != 0) {
            units += lightmap.validTexels.length;
          }
        }
        for (TriangleBvh.Entry entry : currentSnapshot.entries) {
          GiState state = states.get(stateKey(entry));
          if (state == null) {
            continue;
          }
          synchronized (state) {
            energy += Math.max(Math.abs(state.deltaCurR),
                Math.max(Math.abs(state.deltaCurG), Math.abs(state.deltaCurB)));
            // Centroid states count as units only after coarse generation 2, the only centroid
            // bounce, and only if they are in the stage-2 band.
            if (centroidWorked(finished, entry, currentSnapshot.finePhase)
                && (entry.eligibleStages & 1) != 0) {
              units += 1;
            }
            // The order matters: indirect takes the current delta, deltaPrev becomes that delta
            // for the next generation's gather rays, and deltaCur is zeroed so a state skipped
            // next time adds nothing.
            state.indirectR += state.deltaCurR;
            state.indirectG += state.deltaCurG;
            state.indirectB += state.deltaCurB;
            state.deltaPrevR = state.deltaCurR;
            state.deltaPrevG = state.deltaCurG;
            state.deltaPrevB = state.deltaCurB;
            state.deltaCurR = 0;
            state.deltaCurG = 0;
            state.deltaCurB = 0;
          }
        }
        // Block triangles show their total irradiance.
        for (TriangleBvh.Entry entry : currentSnapshot.entries) {
          if (entry.block == null) {
            continue;
          }
          GiState state = states.get(entry);
          if (state != null) {
            entry.block.setGiLight(entry.blockTri,
                state.directR + state.indirectR,
                state.directG + state.indirectG,
                state.directB + state.indirectB);
          }
        }
        if (finished == 2) {
          publishStage2Display(currentSnapshot);
        }
      }
      if (finished == 1) {
        // Per-texel direct visibility is now available.
        currentSnapshot.directDone = true;
      }
      // Re-evaluate stage eligibility against the current camera position.
      evalEligibility(currentSnapshot);
      // A generation in which no unit did counted work averages to 0, which is below any positive
      // threshold, so it ends the phase. Example: energy 300 over 1000 worked texels gives 0.3,
      // under the default 0.5.
      double deltaAverage = units == 0 ? 0 : energy / units;
      // Converged or capped: the coarse phase hands over to the fine
      // phase, the fine phase finishes the bake.
      if (finished >= generationCap() || finished >= 2
          && deltaAverage < DELTA_THRESHOLD) {
        // Spins until no composite writer is active, so phase end does not composite alongside
        // updateComposites or a catch-up. Neither of those takes genLock, so spinning while
        // holding it cannot deadlock.
        while (!compositeUpdateInFlight.compareAndSet(false, true)) {
          Thread.yield();
        }
        try {
          if (!currentSnapshot.finePhase) {
            // Stage-4 lightmaps are refined for the fine phase; all
            // others finish here: composite, cache, free.
            for (Lightmap lightmap : currentSnapshot.lightmaps) {
              if ((lightmap.eligibleStages & 4) != 0) {
                lightmap.refine();
              } else {
                compositeLightmap(currentSnapshot, lightmap);
                cacheStore(lightmap);
                lightmap.freeArrays();
              }
            }
            // finePhase is set before the lightmaps are attached below, so createBlockLightmaps
            // picks stage-4 entries and fine texels.
            currentSnapshot.finePhase = true;
            currentSnapshot.generation = 1;
            // Cleared so lightmaps attached from here on wait for the fine generation-1 queue and
            // do not run the direct pass themselves.
            currentSnapshot.directDone = false;
            // The generation-1 filter checks only the eligibility bit, not whether an entry has a
            // lightmap, so block entries that get a lightmap just below are already in this queue.
            currentSnapshot.queue =
                eligibleQueue(currentSnapshot, 1, true);
            currentSnapshot.cursor.set(0);
            createBlockLightmaps(currentSnapshot);
            if (DEBUG) {
              System.out.println("[GI] coarse bake done after generation "
                  + finished + " — refining to final resolution");
            }
          } else {
            for (Lightmap lightmap : currentSnapshot.lightmaps) {
              compositeLightmap(currentSnapshot, lightmap);
              cacheStore(lightmap);
              lightmap.freeArrays();
            }
            currentSnapshot.baked = true;
          }
        } finally {
          compositeUpdateInFlight.set(false);
        }
        if (DEBUG && currentSnapshot.baked) {
          System.out.println("[GI] bake done after generation " + finished
              + ", mean delta " + String.format("%.3f", deltaAverage)
              + " — texel arrays freed");
        }
        return;
      }
      int next = nextGeneration(finished, currentSnapshot.finePhase);
      currentSnapshot.generation = next;
      currentSnapshot.queue = eligibleQueue(currentSnapshot, next,
          currentSnapshot.finePhase);
      // Publishing the next queue before re-arming the cursor: a stale
      // in-flight sibling then fails its grab instead of running
      // next-generation work against the finishing generation's
      // working set.
      currentSnapshot.cursor.set(0);
      // Newly eligible blocks build their lightmaps.
      createBlockLightmaps(currentSnapshot);
      if (DEBUG) {
        System.out.println("[GI] "
            + (finished == 0
            ? "stage 1 (uniform direct preview)" : "generation " + finished)
            + " done, mean delta " + String.format("%.3f", deltaAverage)
            + " -> generation " + next);
      }
    }
  }

  private static int generationCap() {
    return MAX_GENERATIONS;
  }

  /** Rollover successor of the finished generation: in the coarse phase
   * 0 → 2 (stage-1 pass followed by the first global bounce), 2 → 1
   * (per-texel direct pass), 1 → 3, then increment; the fine phase always
   * increments. */
  private static int nextGeneration(final int finished,
                                    final boolean finePhase) {
    if (finePhase) {
      return finished + 1;
    }
    if (finished == 0) {
      return 2;
    }
    if (finished == 2) {
      return 1;
    }
    if (finished == 1) {
      return 3;
    }
    return finished + 1;
  }

  /**
   * Whether the centroid bounce pass of the finished generation worked on
   * this entry (only generation 2 of the coarse phase).
   */
  private static boolean centroidWorked(final int finished,
                             final TriangleBvh.Entry entry,
                             final boolean finePhase) {
    if (finePhase) {
      return false;
    }
    return finished == 2;
  }

  /** Shows the stage-2 totals as uniform shades on lightmap owners that
   * have not been composited yet. */
  private void publishStage2Display(final Snapshot currentSnapshot) {
    for (TriangleBvh.Entry entry : currentSnapshot.entries) {
      Lightmap lightmap = entry.lightmap;
      if (lightmap == null || lightmap.owner == null
          || lightmap.everComposited) {
        continue;
      }
      GiState state = states.get(stateKey(entry));
      if (state == null) {
        continue;
      }
      lightmap.owner.setGiShade(state.directR + state.indirectR,
          state.directG + state.indirectG,
          state.directB + state.indirectB);
    }
  }

  /**
   * Evaluates per-entry stage eligibility against the current camera
   * position: bit 1, 2 and 4 mark an entry inside the stage 2, 3 and 4
   * radius. Entries with a lightmap mirror the mask into it. A radius of 0
   * does not limit its stage; without a camera, or with all radii 0, every
   * entry is eligible for all stages.
   */
  private void evalEligibility(final Snapshot currentSnapshot) {
    double radius2 = stage2Radius();
    double radius3 = stage3Radius();
    double radius4 = stage4Radius();
    Point3D cam =
        cameraPosition == null ? null : cameraPosition.get();
    // A camera source returning null is treated like no camera: every entry is eligible.
    if (cam == null || radius2 <= 0 && radius3 <= 0 && radius4 <= 0) {
      for (TriangleBvh.Entry entry : currentSnapshot.entries) {
        entry.eligibleStages = 7;
        if (entry.lightmap != null) {
          entry.lightmap.eligibleStages = 7;
        }
      }
      currentSnapshot.eligible2 = currentSnapshot.entries.size();
      currentSnapshot.eligible3 = currentSnapshot.entries.size();
      currentSnapshot.eligible4 = currentSnapshot.entries.size();
      return;
    }
    // A zero radius leaves its stage unlimited, not off.
    double radiusSq2 = radius2 > 0 ? radius2 * radius2 : Double.POSITIVE_INFINITY;
    double radiusSq3 = radius3 > 0 ? radius3 * radius3 : Double.POSITIVE_INFINITY;
    double radiusSq4 = radius4 > 0 ? radius4 * radius4 : Double.POSITIVE_INFINITY;
    int count2 = 0;
    int count3 = 0;
    int count4 = 0;
    for (TriangleBvh.Entry entry : currentSnapshot.entries) {
      double relativeX = entry.centroidX - cam.x;
      double relativeY = entry.centroidY - cam.y;
      double relativeZ = entry.centroidZ - cam.z;
      double distanceSq =
          relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
      // Example: radii 100, 50 and 20 with an entry 30 away: 900 is within 10000 and 2500 but not
      // 400, giving mask 3.
      int mask = (distanceSq <= radiusSq2 ? 1 : 0)
          | (distanceSq <= radiusSq3 ? 2 : 0)
          | (distanceSq <= radiusSq4 ? 4 : 0);
      entry.eligibleStages = mask;
      if (entry.lightmap != null) {
        entry.lightmap.eligibleStages = mask;
      }
      if ((mask & 1) != 0) {
        count2++;
      }
      if ((mask & 2) != 0) {
        count3++;
      }
      if ((mask & 4) != 0) {
        count4++;
      }
    }
    currentSnapshot.eligible2 = count2;
    currentSnapshot.eligible3 = count3;
    currentSnapshot.eligible4 = count4;
    if (DEBUG) {
      System.out
          .println("[GI] eligibility from " + cam + ": stage2 " + count2 + "/"
              + currentSnapshot.entries.size() + ", stage3 " + count3
              + ", stage4 " + count4);
    }
  }

  /**
   * Lightmaps for every eligible block triangle without one: built, handed
   * to the block, and registered in the snapshot.
   */
  private void createBlockLightmaps(final Snapshot currentSnapshot) {
    // With stage 3 off, block triangles never get lightmaps.
    if (stage3Radius() <= 0) {
      return;
    }
    double[] pos = new double[3];
    for (TriangleBvh.Entry entry : currentSnapshot.entries) {
      if (entry.block == null) {
        continue;
      }
      int mask = entry.eligibleStages;
      boolean want = currentSnapshot.finePhase ? (mask & 4) != 0
          : (mask & 2) != 0;
      if (!want || entry.block.lightmapAt(entry.blockTri) != null) {
        continue;
      }
      attachBlockLightmap(currentSnapshot, entry, pos);
    }
  }

  /** Cache-or-build attach for one block triangle: allocates a lightmap over
   * the triangle, restores it from the bake cache on a hit, otherwise runs
   * the direct pass once per-texel direct work is due. Triangles without
   * a texture or with an alpha texture get none. */
  private void attachBlockLightmap(final Snapshot currentSnapshot,
                                   final TriangleBvh.Entry entry,
                                   final double[] pos) {
    TriangleMeshBlock block = entry.block;
    if (block == null) {
      return;
    }
    Lightmap existing = block.lightmapAt(entry.blockTri);
    if (existing != null) {
      // Already attached: only mirror the reference.
      entry.lightmap = existing;
      return;
    }
    double[] worldVerts = new double[9];
    block.triangleWorld(entry.blockTri, worldVerts);
    Texture baseTexture = block.texture(entry.blockTri);
    // Triangles without a texture or with an alpha texture get no lightmap and keep their centroid
    // light.
    if (baseTexture == null || baseTexture.hasAlpha) {
      return;
    }
    double baseUpt = meshUnitsPerTexel();
    // Coarse texels during the coarse phase, and after the bake outside
    // the stage-4 radius; fine texels otherwise.
    boolean coarseNow =
        !currentSnapshot.finePhase && !currentSnapshot.baked
            || currentSnapshot.baked && (entry.eligibleStages & 4) == 0;
    // Example: meshUnitsPerTexel 2 gives 8 world units per texel with the default factor 4.
    double upt = coarseNow ? lightmapUnitsPerTexel(baseUpt) : baseUpt;
    Lightmap lightmap = new Lightmap(
        new Point3D(worldVerts[0], worldVerts[1], worldVerts[2]),
        new Point3D(worldVerts[3], worldVerts[4], worldVerts[5]),
        new Point3D(worldVerts[6], worldVerts[7], worldVerts[8]),
        block.albedo(entry.blockTri), upt,
        entry.normal[0], entry.normal[1], entry.normal[2]);
    // Kept so that refine can later switch to the fine size.
    lightmap.fineUnitsPerTexel = baseUpt;
    double[] uvs = new double[6];
    block.triangleUv(entry.blockTri, uvs);
    lightmap.setBaseTextureMapping(baseTexture, uvs);
    // attachLightmapIfAbsent returns the lightmap that ended up attached. Comparing by identity
    // shows whether this call won the race.
    if (block.attachLightmapIfAbsent(entry.blockTri, lightmap)
        != lightmap) {
      // Another thread attached first; that lightmap serves both.
      entry.lightmap = block.lightmapAt(entry.blockTri);
      return;
    }
    entry.lightmap = lightmap;
    // Only the winning lightmap is registered, so the snapshot list holds each lightmap once.
    currentSnapshot.lightmaps.add(lightmap);
    LightmapCache.Entry cached = lightmapCache.get(lightmapKey(lightmap));
    // Cached pixels are only valid for the same light signature.
    if (cached != null && cached.lightSignature == lastLightSignature) {
      // A coarse new lightmap against a fine cached one: refine once and compare again. If the
      // sizes still differ, the lightmap keeps its refined size and bakes normally.
      if (cached.width != lightmap.width
          || cached.height != lightmap.height) {
        lightmap.refine();
      }
      if (cached.width == lightmap.width
          && cached.height == lightmap.height) {
        lightmap.restoreComposite(cached.pixels);
        if (DEBUG) {
          System.out.println("[GI] lightmap cache hit "
              + "(" + lightmap.width + "x" + lightmap.height
              + ") — restored without bake");
        }
        return;
      }
    }
    // When generation 1 of this phase has already run, its queue will not revisit this entry, so
    // the direct pass runs here.
    if (currentSnapshot.directDone || currentSnapshot.baked) {
      directPass(currentSnapshot, entry, pos);
    }
    if (currentSnapshot.baked) {
      // After the bake, the bounces come from the catch-up queue.
      currentSnapshot.catchUpQueue.add(entry);
    }
  }

  /** Content-addressed cache key: world texel origin and edges. */
  private static long lightmapKey(final Lightmap lightmap) {
    return LightmapCache.key(
        new double[] { lightmap.originX, lightmap.originY, lightmap.originZ,
            lightmap.edge1X, lightmap.edge1Y, lightmap.edge1Z,
            lightmap.edge2X, lightmap.edge2Y, lightmap.edge2Z });
  }

  private void cacheStore(final Lightmap lightmap) {
    // Lightmaps with an owner are not cached.
    if (lightmap.owner != null) {
      return;
    }
    // Unbaked or composite-less entries have nothing worth storing.
    if (!lightmap.everComposited || !lightmap.directBaked) {
      return;
    }
    int[] pixels = lightmap.shownTexture().primaryBitmap.pixels;
    // A copy, so later composites into the same texture do not alter the cached pixels.
    lightmapCache.put(lightmapKey(lightmap), lightmap.width, lightmap.height,
        Arrays.copyOf(pixels, pixels.length), lastLightSignature);
  }

  // ---- catch-up: work after the bake has converged ---------------------

  /** Rate limit for the eligibility scan while converged. */
  private static final long CATCHUP_INTERVAL_MS = 250;

  /**
   * Marks what entered the radius bubble since the last scan and
   * queues it for the workers: block triangles in range get a lightmap,
   * baked lightmaps in stage-4 range that need refinement and lightmaps
   * without a direct pass are queued, and centroid entries that have not
   * bounced yet are queued for a catch-up gather.
   */
  private void scanCatchUp(final Snapshot currentSnapshot) {
    if (cameraPosition == null) {
      return;
    }
    double radius2 = stage2Radius();
    double radius3 = stage3Radius();
    double radius4 = stage4Radius();
    if (radius2 <= 0 && radius3 <= 0 && radius4 <= 0) {
      return;
    }
    long now = System.currentTimeMillis();
    if (now - lastCatchUpEval < CATCHUP_INTERVAL_MS) {
      return;
    }
    Point3D cam = cameraPosition.get();
    if (cam == null) {
      return;
    }
    // NaN marks that no scan has run yet, so the first scan skips the travel check.
    if (!Double.isNaN(lastEvalCamX)) {
      double smallest = Double.POSITIVE_INFINITY;
      if (radius2 > 0) {
        smallest = Math.min(smallest, radius2);
      }
      if (radius3 > 0) {
        smallest = Math.min(smallest, radius3);
      }
      if (radius4 > 0) {
        smallest = Math.min(smallest, radius4);
      }
      // Example: radii 200, 80 and 40 give threshold 10. Radii below 4 still give at least 1 unit.
      double threshold = Math.max(1.0, smallest / 4.0);
      double relativeX = cam.x - lastEvalCamX;
      double relativeY = cam.y - lastEvalCamY;
      double relativeZ = cam.z - lastEvalCamZ;
      if (relativeX * relativeX + relativeY * relativeY
          + relativeZ * relativeZ <= threshold * threshold) {
        // The camera did not travel far enough; wait another interval.
        lastCatchUpEval = now;
        return;
      }
    }
    // Only one scan at a time. The others just sleep, since the queue is shared.
    if (!catchUpScanInFlight.compareAndSet(false, true)) {
      return;   // another scan is running
    }
    try {
    // Rechecked after winning the flag, since the snapshot may have been replaced meanwhile.
    if (currentSnapshot != snapshot
        || !currentSnapshot.baked) {
      // Swapped while this scan was queued: results would belong
      // to a discarded snapshot.
      return;
    }
    lastCatchUpEval = now;
    lastEvalCamX = cam.x;
    lastEvalCamY = cam.y;
    lastEvalCamZ = cam.z;
    evalEligibility(currentSnapshot);
    double[] pos = new double[3];
    int queued = 0;
    // The checks are ordered, and each entry yields at most one catch-up item per scan.
    for (TriangleBvh.Entry entry : currentSnapshot.entries) {
      int mask = entry.eligibleStages;
      Lightmap lightmap = entry.lightmap;
      if (entry.block != null && lightmap == null
          && (mask & 2) != 0) {
        // Block triangle in range: cache-or-build its lightmap.
        attachBlockLightmap(currentSnapshot, entry, pos);
        // Counted only when no cache hit already baked it.
        if (entry.lightmap != null && !entry.lightmap.baked) {
          queued++;
        }
        continue;
      }
      if (lightmap != null && lightmap.baked
          && (mask & 4) != 0 && lightmap.needsRefine()) {
        // Moved into refinement range.
        currentSnapshot.catchUpQueue.add(entry);
        queued++;
        continue;
      }
      if (lightmap != null && !lightmap.directBaked
          && (mask & 2) != 0) {
        // Lightmap still missing its direct pass.
        currentSnapshot.catchUpQueue.add(entry);
        queued++;
        continue;
      }
      if (lightmap == null && (mask & 1) != 0) {
        GiState state = states.get(stateKey(entry));
        if (state != null && state.bounced) {
          continue;
        }
        // Centroid entry without a bounce: queue a catch-up gather.
        currentSnapshot.catchUpQueue.add(entry);
        queued++;
      }
    }
    if (DEBUG && queued > 0) {
      System.out.println("[GI] catch-up: " + queued
          + " entries entered the radius bubble");
    }
    } finally {
      catchUpScanInFlight.set(false);
    }
  }

  /**
   * Worker job for one catch-up item. Lightmapped entries: refinement plus
   * direct pass when in stage-4 range, or a missing direct pass; then, if
   * not baked yet, one catch-up bounce, rollover, composite, free and
   * cache. Centroid states: one catch-up gather against the composites,
   * added to the indirect light.
   */
  private void runCatchUp(final Snapshot currentSnapshot,
                          final TriangleBvh.Entry entry,
                          final TriangleBvh.Hit hit,
                          final double[] pos,
                          final double[] target) {
    // Work queued on a replaced snapshot is dropped.
    if (currentSnapshot != snapshot) {
      return;   // discarded queue; the live snapshot scans on its own
    }
    Lightmap lightmap = entry.lightmap;
    if (lightmap != null) {
      if (lightmap.baked && lightmap.needsRefine()
          && (entry.eligibleStages & 4) != 0) {
        // Finest range reached: rebuild at fine resolution.
        lightmap.refine();
        directPass(currentSnapshot, entry, pos);
      } else if (!lightmap.directBaked
          && (entry.eligibleStages & 2) != 0) {
        directPass(currentSnapshot, entry, pos);
      }
      // Bounce only once a direct pass has run.
      if (!lightmap.baked && lightmap.generation >= 1) {
        // The catch-up bounce writes deltaCur and rollover merges it, so the composite below sees
        // the new indirect light.
        catchUpBounce(currentSnapshot, entry, lightmap, hit, pos, target);
        lightmap.rollover();
        // Serialize against the other composite writers.
        while (!compositeUpdateInFlight.compareAndSet(false, true)) {
          Thread.yield();
        }
        try {
          compositeLightmap(currentSnapshot, lightmap);
        } finally {
          compositeUpdateInFlight.set(false);
        }
        lightmap.freeArrays();
        cacheStore(lightmap);
      }
      return;
    }
    if ((entry.eligibleStages & 1) == 0) {
      return;
    }
    GiState state = states.get(stateKey(entry));
    // A missing state means no stage-1 result for this entry, so there is no base to gather for.
    if (state == null || state.bounced) {
      return;
    }
    double normalX = entry.normal[0];
    double normalY = entry.normal[1];
    double normalZ = entry.normal[2];
    double originX = entry.centroidX + normalX * ORIGIN_EPSILON;
    double originY = entry.centroidY + normalY * ORIGIN_EPSILON;
    double originZ = entry.centroidZ + normalZ * ORIGIN_EPSILON;
    float meanR = 0;
    float meanG = 0;
    float meanB = 0;
    for (int sample = 1; sample <= SAMPLES_PER_GENERATION; sample++) {
      gatherTotal(currentSnapshot, normalX, normalY, normalZ, originX,
              originY, originZ, hit, target);
      meanR += (target[0] - meanR) / sample;
      meanG += (target[1] - meanG) / sample;
      meanB += (target[2] - meanB) / sample;
    }
    synchronized (state) {
      // Added straight into the indirect light. A centroid catch-up has no later generation to
      // merge a delta.
      state.indirectR += meanR;
      state.indirectG += meanG;
      state.indirectB += meanB;
      state.bounced = true;
    }
    if (entry.block != null) {
      entry.block.setGiLight(entry.blockTri,
          state.directR + state.indirectR,
          state.directG + state.indirectG,
          state.directB + state.indirectB);
    }
  }

  /**
   * Catch-up bounce for a lightmap that did not run through the
   * generations: fresh mean deltas in the current delta arrays for the
   * rollover to merge. Gathers the total irradiance — lightmapped
   * neighbors through their composite colors, others through their
   * centroid totals.
   */
  private void catchUpBounce(final Snapshot currentSnapshot,
                             final TriangleBvh.Entry entry,
                             final Lightmap lightmap,
                             final TriangleBvh.Hit hit,
                             final double[] pos,
                             final double[] target) {
    double normalX = lightmap.normalX;
    double normalY = lightmap.normalY;
    double normalZ = lightmap.normalZ;
    for (int texel : lightmap.validTexels) {
      lightmap.texelWorldPosition(texel, pos);
      double originX = pos[0] + normalX * ORIGIN_EPSILON;
      double originY = pos[1] + normalY * ORIGIN_EPSILON;
      double originZ = pos[2] + normalZ * ORIGIN_EPSILON;
      float meanR = 0;
      float meanG = 0;
      float meanB = 0;
      for (int sample = 1; sample <= SAMPLES_PER_GENERATION; sample++) {
        gatherTotal(currentSnapshot, normalX, normalY, normalZ, originX,
                originY, originZ, hit, target);
        meanR += (target[0] - meanR) / sample;
        meanG += (target[1] - meanG) / sample;
        meanB += (target[2] - meanB) / sample;
      }
      lightmap.deltaCurR[texel] = meanR;
      lightmap.deltaCurG[texel] = meanG;
      lightmap.deltaCurB[texel] = meanB;
    }
  }

  /**
   * Total irradiance of a hit point, scaled like the bounce gather:
   * composited lightmaps through their composite colors, everything else
   * through its state's direct + indirect.
   */
  private void gatherTotal(final Snapshot currentSnapshot,
                           final double normalX,
                           final double normalY,
                           final double normalZ,
                           final double originX,
                           final double originY,
                           final double originZ,
                           final TriangleBvh.Hit hit,
                           final double[] out) {
    out[0] = 0;
    out[1] = 0;
    out[2] = 0;
    double[] direction = cosineHemisphere(normalX, normalY, normalZ,
        ThreadLocalRandom.current());
    if (!currentSnapshot.bvh.nearest(originX, originY, originZ, direction[0],
        direction[1], direction[2], hit)) {
      if (currentSnapshot.skyEnabled) {
        out[0] = BOUNCE_GAIN * currentSnapshot.skyR * SKY_SCALE;
        out[1] = BOUNCE_GAIN * currentSnapshot.skyG * SKY_SCALE;
        out[2] = BOUNCE_GAIN * currentSnapshot.skyB * SKY_SCALE;
      }
      return;
    }
    TriangleBvh.Entry hitEntry = hit.entry;
    Lightmap hitLightmap = hitEntry.lightmap;
    double hitR = currentSnapshot.ambientR;
    double hitG = currentSnapshot.ambientG;
    double hitB = currentSnapshot.ambientB;
    // Only composited lightmaps have meaningful pixels. Others fall back to their state's totals,
    // or to ambient if there is no state.
    if (hitLightmap != null && hitLightmap.everComposited) {
      // Read the hit texel of the shown composite and divide out the base
      // color.
      TextureBitmap shown = hitLightmap.shownTexture().primaryBitmap;
      double[] uv = new double[2];
      hitLightmap.uvAt(hit.pointX, hit.pointY, hit.pointZ, uv);
      // uv 1.0 maps one past the last pixel. Example: width 16 gives i = 16, which is clamped to
      // 15.
      int i = (int) (uv[0] * shown.width);
      int j = (int) (uv[1] * shown.height);
      if (i < 0) i = 0;
      if (i >= shown.width) i = shown.width - 1;
      if (j < 0) j = 0;
      if (j >= shown.height) j = shown.height - 1;
      int px = shown.pixels[j * shown.width + i];
      int base = hitLightmap.baseColorAtUv(uv[0], uv[1]);
      hitR = irradianceFromComposite((px >> 16) & 0xFF,
              (base >> 16) & 0xFF, hitR);
      hitG = irradianceFromComposite((px >> 8) & 0xFF,
              (base >> 8) & 0xFF, hitG);
      hitB = irradianceFromComposite(px & 0xFF, base & 0xFF, hitB);
    } else {
      GiState hitState = states.get(stateKey(hitEntry));
      if (hitState != null) {
        hitR = hitState.directR + hitState.indirectR;
        hitG = hitState.directG + hitState.indirectG;
        hitB = hitState.directB + hitState.indirectB;
      }
    }
    Color hitColor = colorOf(hitEntry);
    out[0] = BOUNCE_GAIN * hitColor.r * Math.min(255, hitR) / 255.0;
    out[1] = BOUNCE_GAIN * hitColor.g * Math.min(255, hitG) / 255.0;
    out[2] = BOUNCE_GAIN * hitColor.b * Math.min(255, hitB) / 255.0;
  }

  /** Back-solves shown = irradiance * base / 255 in one channel.
   * Channels whose base is nearly black carry no usable signal and keep
   * the fallback (ambient). */
  private static double irradianceFromComposite(final int pixelChannel,
                                         final int baseChannel,
                                         final double fallback) {
    // Dividing by a tiny base amplifies rounding. Example: base 4 with pixel 3 would give 191.
    // Such channels return the fallback instead.
    if (baseChannel < 8) {
      return fallback;
    }
    // Example: pixel 100 on base 200 gives 127.5. Pixel 250 on base 100 would give 637.5 and is
    // clamped to 255.
    return Math.min(255, pixelChannel * 255.0 / baseChannel);
  }

  private boolean shadowTest(final Snapshot currentSnapshot,
                             final double originX,
                             final double originY,
                             final double originZ,
                             final double normalX,
                             final double normalY,
                             final double normalZ,
                             final LightSource light) {
    Point3D lightPos = light.getPosition();
    double toX = lightPos.x - originX;
    double toY = lightPos.y - originY;
    double toZ = lightPos.z - originZ;
    double distance = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
    // Closer than LIGHT_EPSILON counts as lit without a ray.
    if (distance < LIGHT_EPSILON) {
      return true; // origin next to the light source
    }
    // Lights behind the surface are shadowed without tracing.
    if ((toX * normalX + toY * normalY + toZ * normalZ) / distance <= 0) {
      return false;
    }
    // Example: a light 10 units away is tested along 9 units. At exactly 1 unit the length is 0,
    // and the next check returns visible.
    double maxT = distance - LIGHT_EPSILON;
    if (maxT <= 0) {
      return true;
    }
    return !currentSnapshot.bvh.occluded(originX, originY, originZ,
        toX / distance, toY / distance, toZ / distance, maxT);
  }

  /**
   * Direct-light-only irradiance at the hit point. Shadowing uses the hit
   * lightmap's per-texel visibility in per-texel generations, otherwise the
   * visibility bits of the hit entry's state; unknown means visible.
   */
  private double[] directIrradiance(final Snapshot currentSnapshot,
                                    final TriangleBvh.Hit hit,
                                    final int generation) {
    TriangleBvh.Entry entry = hit.entry;
    Lightmap lightmap = entry.lightmap;
    double r = currentSnapshot.ambientR;
    double g = currentSnapshot.ambientG;
    double b = currentSnapshot.ambientB;
    int lightCount = currentSnapshot.lights.size();
    // Same per-texel rule as bouncePass: coarse generations 3+ and fine generations 2+ on
    // lightmapped hits.
    boolean perTexel = lightmap != null
        && (generation >= 3 || currentSnapshot.finePhase && generation >= 2);
    int hitTexel =
        perTexel ? lightmap.texelAt(hit.pointX, hit.pointY, hit.pointZ) : -1;
    GiState hitState = perTexel ? null : states.get(stateKey(entry));
    for (int li = 0; li < lightCount && li < maxTrackedLights(); li++) {
      LightSource light = currentSnapshot.lights.get(li);
      if (perTexel) {
        // Before the direct pass allocates the visibility array, every light counts as visible.
        if (lightmap.lightVisibility != null) {
          if (lightmap.lightVisibility[hitTexel * lightCount + li]
              == 2) {
            continue;
          }
        }
      } else if (hitState != null) {
        long bit = 1L << li;
        if ((hitState.knownBits & bit) != 0
            && (hitState.visibleBits & bit) == 0) {
          continue;
        }
      }
      Point3D lightPos = light.getPosition();
      double toX = lightPos.x - hit.pointX;
      double toY = lightPos.y - hit.pointY;
      double toZ = lightPos.z - hit.pointZ;
      double distance = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
      if (distance < 1e-4) {
        continue;
      }
      // Direct light at the hit point uses stored visibility instead of a new shadow ray, and the
      // triangle normal without an origin offset.
      double cosine =
          (entry.normal[0] * toX + entry.normal[1] * toY
              + entry.normal[2] * toZ) / distance;
      if (cosine <= 0) {
        continue;
      }
      double attenuation = 1.0 / (1.0 + 0.0001 * distance * distance);
      double part = cosine * attenuation * light.getIntensity();
      Color lightColor = light.getColor();
      r += lightColor.r * part;
      g += lightColor.g * part;
      b += lightColor.b * part;
    }
    return new double[]{Math.min(255, r), Math.min(255, g), Math.min(255, b)};
  }

  private static Color colorOf(final TriangleBvh.Entry entry) {
    if (entry.lightmap != null) {
      return entry.lightmap.baseColor;
    }
    // Block triangles use the block's albedo.
    if (entry.block != null) {
      return entry.block.albedo(entry.blockTri);
    }
    if (entry.polygon instanceof SolidPolygon) {
      return ((SolidPolygon) entry.polygon).getColor();
    }
    return FALLBACK_ALBEDO;
  }

  private static final Color FALLBACK_ALBEDO = new Color(128, 128, 128);

  // ---- composite updates -------------------------------------------------

  /**
   * Re-composites the lightmaps that are still baking. Skipped once the
   * bake has converged — the textures already hold the final composite.
   */
  private void updateComposites(final Snapshot currentSnapshot) {
    if (!compositeUpdateInFlight.compareAndSet(false, true)) {
      return;
    }
    try {
      if (currentSnapshot.baked) {
        return;
      }
      for (Lightmap lightmap : currentSnapshot.lightmaps) {
        if (lightmap.baked) {
          continue;
        }
        if (lightmap.generation < 1) {
          // No direct pass yet: nothing to composite.
          continue;
        }
        compositeLightmap(currentSnapshot, lightmap);
      }
    } finally {
      compositeUpdateInFlight.set(false);
    }
  }

  /**
   * Total irradiance per texel (direct incl. shadows + indirect) multiplied
   * by the base color, written into the lightmap's back texture, which is
   * then installed on the owner and swapped in.
   */
  private void compositeLightmap(final Snapshot currentSnapshot,
                                 final Lightmap lightmap) {
    float[] indR = lightmap.indirectR;
    float[] indG = lightmap.indirectG;
    float[] indB = lightmap.indirectB;
    float[] curR = lightmap.deltaCurR;
    float[] curG = lightmap.deltaCurG;
    float[] curB = lightmap.deltaCurB;
    if (indR == null || curR == null || lightmap.lightVisibility == null) {
      return;
    }
    // The visibility arrays must match the snapshot's light count.
    int lightCount = currentSnapshot.lights.size();
    if (lightmap.lightCount != lightCount) {
      return;
    }
    int width = lightmap.width;
    int height = lightmap.height;
    int texelCount = width * height;
    double[] pos = new double[3];
    float[] sumR = new float[texelCount];
    float[] sumG = new float[texelCount];
    float[] sumB = new float[texelCount];
    for (final int texel : lightmap.validTexels) {
      // Includes the not yet merged current delta, so live composites show the generation in
      // progress.
      sumR[texel] = indR[texel] + curR[texel];
      sumG[texel] = indG[texel] + curG[texel];
      sumB[texel] = indB[texel] + curB[texel];
    }
    float[] irrR = new float[texelCount];
    float[] irrG = new float[texelCount];
    float[] irrB = new float[texelCount];
    for (final int texel : lightmap.validTexels) {
      lightmap.texelWorldPosition(texel, pos);
      double r = currentSnapshot.ambientR;
      double g = currentSnapshot.ambientG;
      double b = currentSnapshot.ambientB;
      for (int li = 0; li < lightCount && li < maxTrackedLights(); li++) {
        if (lightmap.lightVisibility[texel * lightCount + li]
            == 2) {
          continue;
        }
        LightSource light = currentSnapshot.lights.get(li);
        Point3D lightPos = light.getPosition();
        double toX = lightPos.x - pos[0];
        double toY = lightPos.y - pos[1];
        double toZ = lightPos.z - pos[2];
        double distance = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
        if (distance < 1e-4) {
          continue;
        }
        double cosine =
            (lightmap.normalX * toX + lightmap.normalY * toY
                + lightmap.normalZ * toZ) / distance;
        if (cosine <= 0) {
          continue;
        }
        double attenuation = 1.0 / (1.0 + 0.0001 * distance * distance);
        double part = cosine * attenuation * light.getIntensity();
        Color lightColor = light.getColor();
        r += lightColor.r * part;
        g += lightColor.g * part;
        b += lightColor.b * part;
      }
      float smoothedR =
          DESPECKLE ? smoothedIndirect(sumR, lightmap, texel) : sumR[texel];
      float smoothedG =
          DESPECKLE ? smoothedIndirect(sumG, lightmap, texel) : sumG[texel];
      float smoothedB =
          DESPECKLE ? smoothedIndirect(sumB, lightmap, texel) : sumB[texel];
      // Only the direct part is clamped here. The total is clamped per channel when multiplied by
      // the base color in compositePixel.
      irrR[texel] = (float) Math.min(255, r) + smoothedR;
      irrG[texel] = (float) Math.min(255, g) + smoothedG;
      irrB[texel] = (float) Math.min(255, b) + smoothedB;
    }
    // With no valid texels nothing gets filled, the loop ends after one pass, and every pixel ends
    // up opaque black.
    boolean[] filled = new boolean[texelCount];
    for (final int texel : lightmap.validTexels) {
      filled[texel] = true;
    }
    // Fill invalid texels from a filled neighbor until nothing changes.
    boolean progressed = true;
    while (progressed) {
      progressed = false;
      for (int texel = 0; texel < texelCount; texel++) {
        if (filled[texel]) {
          continue;
        }
        int x = texel % width;
        int y = texel / width;
        int left = x > 0 ? texel - 1 : -1;
        int right = x < width - 1 ? texel + 1 : -1;
        int up = y > 0 ? texel - width : -1;
        int down = y < height - 1 ? texel + width : -1;
        // Left, right, up, down priority. filled is updated immediately, so one row-major pass
        // carries a value rightward across a whole row but leftward only one texel per pass. Each
        // pass that makes progress fills at least one texel, so the loop ends.
        int source = left >= 0 && filled[left] ? left
            : right >= 0 && filled[right] ? right
            : up >= 0 && filled[up] ? up
            : down >= 0 && filled[down] ? down
            : -1;
        if (source >= 0) {
          irrR[texel] = irrR[source];
          irrG[texel] = irrG[source];
          irrB[texel] = irrB[source];
          filled[texel] = true;
          progressed = true;
        }
      }
    }
    // Write into the back texture and swap it in afterwards.
    Texture back = lightmap.backTexture();
    int[] pixels = back.primaryBitmap.pixels;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int texel = y * width + x;
        pixels[texel] = compositePixel(lightmap, texel, irrR[texel],
            irrG[texel], irrB[texel]);
      }
    }
    // The pixels were changed in place, so resampled copies of the old content must be dropped.
    back.resetResampledBitmapCache();
    // Installed only after all pixels are written, so the owner never gets a partly written
    // texture.
    if (lightmap.owner != null) {
      lightmap.owner.setTexture(back);
      // The pixels now carry direct + indirect: the uniform shade
      // override is no longer needed.
      lightmap.owner.clearGiShade();
    }
    lightmap.swapBuffers();
    lightmap.everComposited = true;
    if (DUMP_DIR != null) {
      dumpLightmap(lightmap, pixels);
    }
  }

  /** Debug dump directory; see {@code e3d.gi.dumpLightmaps}. */
  private static final String DUMP_DIR =
      System.getProperty("e3d.gi.dumpLightmaps");
  private static int dumpCounter;

  /** Writes every 173rd composite to a PNG, each texel blown up to an 8x8
   * block without interpolation. */
  private static void dumpLightmap(final Lightmap lightmap,
                                   final int[] pixels) {
    // The counter runs 0, 1, 2 and so on, so the 1st, 174th, 347th and later composites are
    // written.
    if (dumpCounter++ % 173 != 0) {
      return;
    }
    try {
      final int scale = 8;
      int w = lightmap.width;
      int h = lightmap.height;
      BufferedImage image =
          new BufferedImage(w * scale, h * scale,
              BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h * scale; y++) {
        for (int x = 0; x < w * scale; x++) {
          // Nearest-neighbour enlargement: each texel becomes a scale × scale block.
          image.setRGB(x, y, pixels[(y / scale) * w + (x / scale)]);
        }
      }
      File dir = new File(DUMP_DIR);
      dir.mkdirs();
      String name = String.format("%s/lm-%03d-%dx%d-(%.0f,%.0f,%.0f).png",
          DUMP_DIR, dumpCounter, w, h, lightmap.originX, lightmap.originY,
          lightmap.originZ);
      ImageIO.write(image, "png", new File(name));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Output smoothing: averages the texel's indirect light half and half
   * with the mean of its valid orthogonal neighbors, reducing texel noise. */
  private static float smoothedIndirect(final float[] indirect,
                                        final Lightmap lightmap,
                                        final int texel) {
    int width = lightmap.width;
    int height = lightmap.height;
    int x = texel % width;
    int y = texel / width;
    float sum = 0;
    int count = 0;
    if (x > 0 && isValid(lightmap, texel - 1)) {
      sum += indirect[texel - 1];
      count++;
    }
    if (x < width - 1 && isValid(lightmap, texel + 1)) {
      sum += indirect[texel + 1];
      count++;
    }
    if (y > 0 && isValid(lightmap, texel - width)) {
      sum += indirect[texel - width];
      count++;
    }
    if (y < height - 1 && isValid(lightmap, texel + width)) {
      sum += indirect[texel + width];
      count++;
    }
    // Without a valid neighbour the value passes through unchanged.
    if (count == 0) {
      return indirect[texel];
    }
    // Example: texel 10 with neighbours 20 and 30 gives 0.5 * 10 + 0.5 * 25 = 17.5.
    return 0.5f * indirect[texel] + 0.5f * sum / count;
  }

  private static boolean isValid(final Lightmap lightmap, final int texel) {
    return lightmap.isValidTexel(texel % lightmap.width, texel / lightmap.width);
  }

  private static int compositePixel(final Lightmap lightmap,
                                    final int texel,
                                    final double irrR,
                                    final double irrG,
                                    final double irrB) {
    int base = lightmap.baseColorAt(texel);
    // Example: irradiance 300 on base red 128 gives 300 * 128 / 255 = 150.6, stored as 150. Alpha
    // is always opaque.
    int outR = Math.min(255, (int) (irrR * ((base >> 16) & 0xFF) / 255.0));
    int outG = Math.min(255, (int) (irrG * ((base >> 8) & 0xFF) / 255.0));
    int outB = Math.min(255, (int) (irrB * (base & 0xFF) / 255.0));
    return 0xFF000000 | (outR << 16) | (outG << 8) | outB;
  }

  // ---- snapshot handling -------------------------------------------------

  /** Rebuilds the snapshot when the rendered list or a light changed. */
  private void maybeRebuildSnapshot() {
    int version = AbstractCompositeShape.getGlobalRenderListVersion();
    double lightSignature = lightSignature();
    if (version == lastSeenRenderListVersion
        && lightSignature == lastLightSignature) {
      return;
    }
    long now = System.currentTimeMillis();
    // Coalesce rebuild bursts; the first rebuild always runs immediately.
    if (lastSeenRenderListVersion != -1
        && now - lastRebuildTime < MIN_REBUILD_MS) {
      return;
    }
    // Only one worker rebuilds. The others keep working on the current snapshot.
    if (!rebuildInFlight.compareAndSet(false, true)) {
      return;
    }
    try {
      rebuildSnapshot(version, lightSignature, now);
    } finally {
      rebuildInFlight.set(false);
    }
  }

  private void rebuildSnapshot(final int version,
                               final double lightSignature,
                               final long now) {
    Snapshot oldSnapshot = this.snapshot;
    double oldLightSignature = lastLightSignature;
    if (DEBUG) {
      System.out.println("[GI] rebuild trigger: renderListVersion "
          + lastSeenRenderListVersion
          + " -> " + version + ", lightSignature " + lastLightSignature
          + " -> " + lightSignature);
    }
    List<AbstractCoordinateShape> triangles = new ArrayList<>();
    shapes.collectRenderTriangles(triangles);
    List<TriangleMeshBlock> meshBlocks = new ArrayList<>();
    shapes.collectMeshBlocks(meshBlocks);
    // A writer may have changed the list while we collected; the snapshot
    // will be rebuilt again on a later pass.
    if (AbstractCompositeShape.getGlobalRenderListVersion() != version) {
      return;
    }
    Snapshot snap = new Snapshot();
    snap.entries = new ArrayList<>(triangles.size());
    // CopyOnWriteArrayList: lightmaps are added while workers iterate.
    snap.lightmaps = new CopyOnWriteArrayList<>();
    // Render triangles with at least three vertices become entries.
    for (AbstractCoordinateShape triangle : triangles) {
      // Only the first three vertices are used, so shapes with fewer cannot form an entry.
      if (triangle.vertices.size() < 3) {
        continue;
      }
      TriangleBvh.Entry entry = buildEntry(triangle);
      snap.entries.add(entry);
      if (entry.lightmap != null) {
        snap.lightmaps.add(entry.lightmap);
      }
    }
    // Mesh blocks contribute one entry per block triangle.
    for (TriangleMeshBlock block : meshBlocks) {
      // Blocks must be ready to take GI light before entries and restores write to them.
      block.ensureGiLight();
      for (int t = 0; t < block.triCount(); t++) {
        TriangleBvh.Entry entry = buildBlockEntry(block, t);
        snap.entries.add(entry);
        if (entry.lightmap != null) {
          snap.lightmaps.add(entry.lightmap);
        }
      }
    }
    if (!snap.entries.isEmpty()) {
      // The BVH is built only for entries, so empty snapshots keep it null. Workers skip those
      // before any ray.
      snap.bvh = new TriangleBvh(snap.entries);
    }
    snap.lights = new ArrayList<>(lightingManager.getLights());
    snap.lightIndex = new IdentityHashMap<>();
    // Keyed by identity, so a query must pass the same light object that the manager returned.
    for (int i = 0; i < snap.lights.size(); i++) {
      snap.lightIndex.put(snap.lights.get(i), i);
    }
    Color ambient = lightingManager.getAmbientLight();
    snap.ambientR = ambient.r;
    snap.ambientG = ambient.g;
    snap.ambientB = ambient.b;
    Color sky = skyColor();
    // The sky counts as enabled only if some channel is nonzero.
    snap.skyEnabled = sky != null && (sky.r | sky.g | sky.b) != 0;
    if (snap.skyEnabled) {
      snap.skyR = sky.r;
      snap.skyG = sky.g;
      snap.skyB = sky.b;
    }
    // Proximity priority: with a camera position, entries are sorted nearest
    // first; without one, scan order.
    Point3D cam =
        cameraPosition == null ? null : cameraPosition.get();
    if (cam != null) {
      for (TriangleBvh.Entry entry : snap.entries) {
        double relativeX = entry.centroidX - cam.x;
        double relativeY = entry.centroidY - cam.y;
        double relativeZ = entry.centroidZ - cam.z;
        // The squared distance is stored as a float. Example: offset (3, 4, 0) stores 25, and
        // getStatus reports 5.
        entry.distance = (float) (relativeX * relativeX + relativeY * relativeY
            + relativeZ * relativeZ);
      }
      snap.queueAll =
          snap.entries.stream().sorted(Comparator.comparingDouble(e -> e.distance))
              .toArray(TriangleBvh.Entry[]::new);
      snap.queue = snap.queueAll;
    } else {
      snap.queueAll =
          snap.entries.toArray(new TriangleBvh.Entry[0]);
      snap.queue = snap.queueAll;
    }
    // Eligibility must be known before createBlockLightmaps, which selects block triangles by
    // their stage bits.
    evalEligibility(snap);
    // Set before attaching lightmaps and restoring centroids: both compare cache entries against
    // lastLightSignature.
    lastLightSignature = lightSignature;
    createBlockLightmaps(snap);
    // Stage-1/2 state survives the rebuild through the centroid cache:
    // unchanged vertices restore their results.
    harvestCentroids(oldSnapshot, oldLightSignature);
    // Between this clear and publication of the new snapshot, provider queries find no state and
    // answer visible with no indirect light.
    states.clear();
    restoreCentroids(snap);
    // Published last, so workers never see a partly built snapshot.
    snapshot = snap;
    lastSeenRenderListVersion = version;
    lastRebuildTime = now;
    if (DEBUG) {
      System.out
          .println("[GI] snapshot: " + snap.entries.size() + " triangles, "
              + snap.lightmaps.size() + " lightmaps, " + snap.lights.size()
              + " lights, generation bake");
    }
  }

  /** Stores the states of the previous snapshot that finished stage 1 in
   * the centroid cache, keyed by world vertices. */
  private void harvestCentroids(final Snapshot oldSnapshot,
                                final double lightSignature) {
    if (oldSnapshot == null) {
      return;
    }
    for (TriangleBvh.Entry entry : oldSnapshot.entries) {
      GiState state = states.get(stateKey(entry));
      // States without a stage-1 result have nothing worth keeping.
      if (state == null || !state.directDone) {
        continue;
      }
      GiCentroidCache.Entry cached = new GiCentroidCache.Entry();
      cached.directR = state.directR;
      cached.directG = state.directG;
      cached.directB = state.directB;
      cached.indirectR = state.indirectR;
      cached.indirectG = state.indirectG;
      cached.indirectB = state.indirectB;
      cached.deltaPrevR = state.deltaPrevR;
      cached.deltaPrevG = state.deltaPrevG;
      cached.deltaPrevB = state.deltaPrevB;
      cached.visibleBits = state.visibleBits;
      cached.knownBits = state.knownBits;
      cached.bounced = state.bounced;
      cached.lightSignature = lightSignature;
      // Keyed by the float vertices, so a triangle that moves even slightly gets a new key.
      centroidCache.put(LightmapCache.key(entry.v), cached);
    }
  }

  /** Restores cached stage-1/2 states into the new snapshot's entries
   * and shows the matching flat shade (direct, or direct + indirect for
   * bounced entries). */
  private void restoreCentroids(final Snapshot snap) {
    int restored = 0;
    for (TriangleBvh.Entry entry : snap.entries) {
      GiCentroidCache.Entry cached =
          centroidCache.get(LightmapCache.key(entry.v));
      // Only results computed under the current light signature are reused.
      if (cached == null || cached.lightSignature != lastLightSignature) {
        continue;
      }
      GiState restoredState = new GiState();
      restoredState.directR = cached.directR;
      restoredState.directG = cached.directG;
      restoredState.directB = cached.directB;
      restoredState.indirectR = cached.indirectR;
      restoredState.indirectG = cached.indirectG;
      restoredState.indirectB = cached.indirectB;
      restoredState.deltaPrevR = cached.deltaPrevR;
      restoredState.deltaPrevG = cached.deltaPrevG;
      restoredState.deltaPrevB = cached.deltaPrevB;
      restoredState.visibleBits = cached.visibleBits;
      restoredState.knownBits = cached.knownBits;
      restoredState.directDone = true;
      restoredState.bounced = cached.bounced;
      restoredState.restored = true;
      states.put(stateKey(entry), restoredState);
      float dr = cached.bounced ? restoredState.directR + restoredState.indirectR
          : restoredState.directR;
      float dg = cached.bounced ? restoredState.directG + restoredState.indirectG
          : restoredState.directG;
      float db = cached.bounced ? restoredState.directB + restoredState.indirectB
          : restoredState.directB;
      if (entry.block != null) {
        entry.block.setGiLight(entry.blockTri, dr, dg, db);
      }
      Lightmap lightmap = entry.lightmap;
      if (lightmap != null && lightmap.owner != null
          && !lightmap.everComposited) {
        lightmap.owner.setGiShade(dr, dg, db);
      }
      restored++;
    }
    if (DEBUG && restored > 0) {
      System.out.println("[GI] centroid cache: restored " + restored + "/"
          + snap.entries.size() + " stage-1/2 values");
    }
  }

  /** Cheap fingerprint of light positions, colors and intensities plus the
   * sky color — rebuild trigger only (the snapshot stores the actual
   * values). */
  private double lightSignature() {
    // A plain sum: lights with swapped coordinates or colors sum the same. Example: a light at
    // (10, 0, 0), white, intensity 1 adds 10 + 765 + 31 = 806.
    double signature = 0;
    for (LightSource light : lightingManager.getLights()) {
      Point3D pos = light.getPosition();
      Color color = light.getColor();
      signature += pos.x + pos.y + pos.z + color.r + color.g + color.b
          + light.getIntensity() * 31;
    }
    Color sky = skyColor();
    if (sky != null && (sky.r | sky.g | sky.b) != 0) {
      signature += sky.r * 3 + sky.g * 5 + sky.b * 7 + 1;
    }
    return signature;
  }

  /** The sky light color: the {@code e3d.gi.sky} system property wins when
   * set, else the scene's {@link LightingManager#getSkyColor() sky color}.
   * The color only reaches bounce rays that miss all geometry. */
  private Color skyColor() {
    String prop = System.getProperty("e3d.gi.sky");
    if (prop != null) {
      return Color.hex(prop);
    }
    return lightingManager.getSkyColor();
  }

  private TriangleBvh.Entry buildEntry(final AbstractCoordinateShape triangle) {
    TriangleBvh.Entry entry = new TriangleBvh.Entry(triangle);
    if (triangle instanceof LightmappedShape) {
      entry.lightmap = ((LightmappedShape) triangle).getLightmap();
    }
    Point3D a = triangle.vertices.get(0).coordinate;
    Point3D b = triangle.vertices.get(1).coordinate;
    Point3D c = triangle.vertices.get(2).coordinate;
    // Baked vertices in float storage, read by the BVH.
    entry.v[0] = (float) a.x;
    entry.v[1] = (float) a.y;
    entry.v[2] = (float) a.z;
    entry.v[3] = (float) b.x;
    entry.v[4] = (float) b.y;
    entry.v[5] = (float) b.z;
    entry.v[6] = (float) c.x;
    entry.v[7] = (float) c.y;
    entry.v[8] = (float) c.z;
    fillEntryGeometry(entry, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
    return entry;
  }

  /** Entry for one block triangle, with the block's lightmap for it if one
   * is attached. */
  private TriangleBvh.Entry buildBlockEntry(final TriangleMeshBlock block,
                                            final int tri) {
    TriangleBvh.Entry entry = new TriangleBvh.Entry(block, tri);
    block.triangleVertices(tri, entry.v);
    fillEntryGeometry(entry, entry.v[0], entry.v[1], entry.v[2],
        entry.v[3], entry.v[4], entry.v[5], entry.v[6], entry.v[7],
        entry.v[8]);
    entry.lightmap = block.lightmapAt(tri);
    return entry;
  }

  /** Derives centroid, bounds, and normal from baked coordinates. */
  private static void fillEntryGeometry(final TriangleBvh.Entry entry,
                                        final double ax,
                                        final double ay,
                                        final double az,
                                        final double bx,
                                        final double by,
                                        final double bz,
                                        final double cx,
                                        final double cy,
                                        final double cz) {
    entry.centroidX = (float) ((ax + bx + cx) / 3);
    entry.centroidY = (float) ((ay + by + cy) / 3);
    entry.centroidZ = (float) ((az + bz + cz) / 3);
    entry.minX = Math.min(entry.v[0], Math.min(entry.v[3], entry.v[6]));
    entry.maxX = Math.max(entry.v[0], Math.max(entry.v[3], entry.v[6]));
    entry.minY = Math.min(entry.v[1], Math.min(entry.v[4], entry.v[7]));
    entry.maxY = Math.max(entry.v[1], Math.max(entry.v[4], entry.v[7]));
    entry.minZ = Math.min(entry.v[2], Math.min(entry.v[5], entry.v[8]));
    entry.maxZ = Math.max(entry.v[2], Math.max(entry.v[5], entry.v[8]));
    double e1x = bx - ax;
    double e1y = by - ay;
    double e1z = bz - az;
    double e2x = cx - ax;
    double e2y = cy - ay;
    double e2z = cz - az;
    // The normal follows the winding a → b → c. A degenerate triangle keeps a zero normal, and the
    // cosine tests then reject every light.
    double nx = e1y * e2z - e1z * e2y;
    double ny = e1z * e2x - e1x * e2z;
    double nz = e1x * e2y - e1y * e2x;
    double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
    if (length > 0) {
      nx /= length;
      ny /= length;
      nz /= length;
    }
    entry.normal = new float[]{(float) nx, (float) ny, (float) nz};
  }

  /** Cosine-weighted hemisphere direction around the normal. */
  private double[] cosineHemisphere(final double nx,
                                    final double ny,
                                    final double nz,
                                    final ThreadLocalRandom random) {
    double u1 = random.nextDouble();
    double u2 = random.nextDouble();
    // Cosine-weighted disk sampling: x² + y² = u1 and z² = 1 - u1, so the direction has unit
    // length. Example: u1 = 0.36 gives r 0.6, z 0.8.
    double radius = Math.sqrt(u1);
    double theta = 2 * Math.PI * u2;
    double localX = radius * Math.cos(theta);
    double localY = radius * Math.sin(theta);
    double localZ = Math.sqrt(Math.max(0, 1 - u1));
    // Local frame around the normal.
    double ax = Math.abs(ny) < 0.9 ? 0 : 1;
    // The helper axis is world Y unless the normal is within |ny| >= 0.9 of it, then X, so the
    // cross product below does not vanish.
    double ay = Math.abs(ny) < 0.9 ? 1 : 0;
    // t = helper × normal and b = normal × t. Example: normal (0, 0, 1) gives t (1, 0, 0) and b
    // (0, 1, 0).
    double tx = ay * nz;
    double ty = -ax * nz;
    double tz = ax * ny - ay * nx;
    double tLength = Math.sqrt(tx * tx + ty * ty + tz * tz);
    tx /= tLength;
    ty /= tLength;
    tz /= tLength;
    double bx = ny * tz - nz * ty;
    double by = nz * tx - nx * tz;
    double bz = nx * ty - ny * tx;
    double directionX = tx * localX + bx * localY + nx * localZ;
    double directionY = ty * localX + by * localY + ny * localZ;
    double directionZ = tz * localX + bz * localY + nz * localZ;
    return new double[]{directionX, directionY, directionZ};
  }

  /**
   * Built completely in rebuildSnapshot and only then published. Workers keep a reference for one
   * loop pass, so a replaced snapshot can still be worked on briefly.
   */
  private static class Snapshot {
    List<TriangleBvh.Entry> entries;
    TriangleBvh bvh;
    List<LightSource> lights;
    IdentityHashMap<LightSource, Integer> lightIndex;
    double ambientR, ambientG, ambientB;
    double skyR, skyG, skyB;
    boolean skyEnabled;
    /** Attached lightmaps; also added to after publication (new block
     * lightmaps), hence a concurrent list. */
    CopyOnWriteArrayList<Lightmap> lightmaps;

    /** The current generation's items in processing order (the same
     * array as {@link #queueAll} for generation 0, a filtered copy
     * otherwise). Swapped under the generation lock. */
    TriangleBvh.Entry[] queue;
    /** The complete queue, distance-sorted when a camera is known. */
    TriangleBvh.Entry[] queueAll;
    /**
     * Reset to 0 at each rollover. It can run past the queue length because every grab increments
     * it.
     */
    final AtomicInteger cursor = new AtomicInteger();
    /** Entries currently being processed; only a generation whose
     * queue is drained AND idle may roll over. */
    final AtomicInteger inFlight = new AtomicInteger();
    /** The bake has converged; only catch-up work remains. */
    volatile boolean baked;

    /** Catch-up work queued for the workers after the bake has converged:
     * entries that came into eligible range. Drained one at a time. */
    final ConcurrentLinkedQueue<TriangleBvh.Entry>
        catchUpQueue = new ConcurrentLinkedQueue<>();

    /** The per-texel direct pass (generation 1) of the current phase has
     * completed; lightmaps attached later run it immediately. */
    volatile boolean directDone;
    /** Entries eligible per stage (diagnostics). */
    volatile int eligible2;
    volatile int eligible3;
    volatile int eligible4;

    /**
     * The iteration index: 0 is the stage-1 centroid pass, 1 the per-texel
     * direct pass, 2 and up the bounce passes.
     */
    volatile int generation = 0;
    /** Fine phase started: refined lightmaps bake at final resolution. */
    volatile boolean finePhase;
  }

}
