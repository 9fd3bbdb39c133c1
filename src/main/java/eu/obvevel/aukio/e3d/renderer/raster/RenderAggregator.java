package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.diag.ThreadActivityRecorder;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractCoordinateShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Queues the shapes of one layer, sorts them into paint order by the Z value of its slot, and can
 * split the sorted queue into per-tile bins.
 */
public class RenderAggregator {

    /** Z-slot used when sorting and binning this layer's queue. */
    private final int slot;

    public RenderAggregator() {
        this(0);
    }

    public RenderAggregator(int slot) {
        this.slot = slot;
    }

    private final ArrayList<AbstractCoordinateShape> shapes = new ArrayList<>();

    private final ShapesZIndexComparator comparator = new ShapesZIndexComparator();

    private boolean sorted = false;

    /**
     * Paint order of the sorted queue; only the first {@link #sortedCount} entries are live.
     */
    private AbstractCoordinateShape[] sortedArray;

    private int sortedCount;

    /** Reusable queue array; filled by {@link #mergeAllParallel} or by {@link #sort} from the shape list. */
    private AbstractCoordinateShape[] queueArray;

    /** Number of live shapes in {@link #queueArray} after {@link #mergeAllParallel} rebuilds the queue. */
    private int pendingMergeCount;

    /** Radix-sort scratch buffers — every buffer is reused across frames. */
    private AbstractCoordinateShape[] sortScratch;

    private long[] radixKeys, radixKeysTmp, tiePack;
    private int[] radixIdx, radixIdxTmp, radixHist;

    /** At this queue size the Z-key radix sort replaces the comparator sort. */
    private static final int RADIX_SORT_THRESHOLD = 8192;

    /**
     * A grown buffer starts empty; old contents are kept only when the array is already large
     * enough.
     */
    private static long[] ensureCapacity(long[] array, int capacity) {
        return (array == null || array.length < capacity) ? new long[capacity] : array;
    }

    private static int[] ensureCapacity(int[] array, int capacity) {
        return (array == null || array.length < capacity) ? new int[capacity] : array;
    }

    private static AbstractCoordinateShape[] ensureCapacity(AbstractCoordinateShape[] array, int capacity) {
        return (array == null || array.length < capacity) ? new AbstractCoordinateShape[capacity] : array;
    }

    public void paint(RenderingContext renderBuffer) {
        ensureSorted();
        paintSorted(renderBuffer);
    }

    public void sort() {
        sort(null);
    }

    /**
     * Sorts the queued shapes into the internal paint-order view. At or above
     * {@link #RADIX_SORT_THRESHOLD} a Z-key radix sort is used (parallel when an executor
     * is provided); smaller queues use the comparator sort.
     */
    public void sort(ExecutorService executor) {
        // Repeat calls do nothing until mergeFrom, mergeAllParallel or reset clears the flag.
        if (sorted) return;
        comparator.sortSlot = slot;
        if (pendingMergeCount > 0) {
            // The sorted view shares the merge buffer instead of copying it. The merged count is
            // consumed here, so a later unsorted call rebuilds from the shape list.
            sortedArray = queueArray;
            sortedCount = pendingMergeCount;
            pendingMergeCount = 0;
        } else {
            sortedCount = shapes.size();
            // The reused array is filled from the list; if it is longer than the list, toArray
            // writes null just past the live entries.
            queueArray = shapes.toArray(ensureCapacity(queueArray, sortedCount));
            sortedArray = queueArray;
        }
        if (sortedCount >= RADIX_SORT_THRESHOLD) {
            radixSort(sortedArray, sortedCount, executor);
        } else {
            Arrays.sort(sortedArray, 0, sortedCount, comparator);
        }
        sorted = true;
    }

    /**
     * Sorts by Z-key radix (using worker threads when an executor is given and the queue is
     * large enough), then fixes up equal-Z runs by shapeId. Does NOT touch {@link #sorted};
     * the caller sets it.
     */
    private void radixSort(AbstractCoordinateShape[] array, int length, ExecutorService executor) {
        radixKeys = ensureCapacity(radixKeys, length);
        radixKeysTmp = ensureCapacity(radixKeysTmp, length);
        radixIdx = ensureCapacity(radixIdx, length);
        radixIdxTmp = ensureCapacity(radixIdxTmp, length);
        // Worker count grows with queue size: at most one thread per 16384 shapes and per
        // processor. A queue of 50000 gets at most 3 threads; anything below 32768 stays on one
        // thread even with an executor.
        int threads = (executor == null) ? 1
            : Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), length / (1 << 14)));
        long[] keys = radixKeys;
        int[] idx = radixIdx;
        if (threads > 1) {
            // Chunk size is the length divided by the thread count, rounded up, so every index is
            // covered. For example 50000 over 3 threads gives 16667.
            RadixLongSort.runChunks(executor, length, (length + threads - 1) / threads, (t, from, to) -> {
                for (int i = from; i < to; i++) {
                    keys[i] = RadixLongSort.zSortKey(array[i].getZ(slot));
                    idx[i] = i;
                }
            });
        } else {
            for (int i = 0; i < length; i++) {
                radixKeys[i] = RadixLongSort.zSortKey(array[i].getZ(slot));
                radixIdx[i] = i;
            }
        }
        if (threads > 1) {
            radixHist = ensureCapacity(radixHist, threads * 512);
            RadixLongSort.sortPairsParallel(
                radixKeys, radixIdx, length, radixKeysTmp, radixIdxTmp,
                radixHist, executor, threads);
        } else {
            RadixLongSort.sortPairs(radixKeys, radixIdx, length, radixKeysTmp, radixIdxTmp);
        }
        // The radix pass orders by Z key only, so each run of equal keys is reordered here by
        // shapeId; large queues then break ties the same way on every frame.
        for (int runStart = 0; runStart < length; ) {
            int runEnd = runStart + 1;
            long key = radixKeys[runStart];
            while (runEnd < length && radixKeys[runEnd] == key) runEnd++;
            if (runEnd - runStart > 1) {
                int runLength = runEnd - runStart;
                // Each run is packed as shapeId in the high half and original index in the low
                // half, so a plain long sort orders by id and then by index.
                tiePack = ensureCapacity(tiePack, runLength);
                for (int i = 0; i < runLength; i++)
                    tiePack[i] = (array[radixIdx[runStart + i]].shapeId & 0xFFFFFFFFL) << 32
                        | (radixIdx[runStart + i] & 0xFFFFFFFFL);
                Arrays.sort(tiePack, 0, runLength);
                for (int i = 0; i < runLength; i++) {
                    // The low 32 bits of each packed value hold the original index, so the cast
                    // recovers it once the run is sorted by shapeId.
                    radixIdx[runStart + i] = (int) tiePack[i];
                }
            }
            runStart = runEnd;
        }
        sortScratch = ensureCapacity(sortScratch, length);
        AbstractCoordinateShape[] scratch = sortScratch;
        if (threads > 1) {
            RadixLongSort.runChunks(executor, length, (length + threads - 1) / threads, (t, from, to) -> {
                for (int i = from; i < to; i++) scratch[i] = array[radixIdx[i]];
            });
        } else {
            for (int i = 0; i < length; i++) sortScratch[i] = array[radixIdx[i]];
        }
        // The sorted order is copied back into the caller's array; the scratch buffer is kept for
        // the next frame.
        System.arraycopy(sortScratch, 0, array, 0, length);
    }

    /**
     * Waits for a batch of submitted tasks and rethrows a worker failure on the caller.
     */
    private static void awaitAll(List<Future<?>> futures, String what) {
        try {
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before leaving the catch.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted during " + what, interrupted);
        } catch (ExecutionException failure) {
            // The worker's own exception is rethrown as the cause, not the wrapper.
            throw new RuntimeException("Task failed during " + what, failure.getCause());
        }
    }

    /** Ensures the sorted view is current (sorting without an executor if it was not pre-sorted). */
    private void ensureSorted() {
        sort();
    }

    /** Paints the queue in two depth passes: reverse order first, then forward order. */
    public void paintSorted(RenderingContext renderBuffer) {
        // Pass 1 runs back to front over the queue and pass 2 front to back. The flag is reset to
        // 0 afterwards so later painting sees no pass.
        renderBuffer.depthPass = 1;
        paintRange(renderBuffer, true);
        renderBuffer.depthPass = 2;
        paintRange(renderBuffer, false);
        renderBuffer.depthPass = 0;
    }

    /** Paints this queue (optionally in reverse); uses the bin entry list when its tiling matches the request. */
    private void paintRange(RenderingContext renderBuffer, boolean reverse) {
        // The bin list is used only when the render area matches exactly one tile, so a shape is
        // never skipped or painted twice.
        int bin = matchingBinIndex(renderBuffer);
        if (bin >= 0) {
            int start = binStart[bin];
            int end = start + binCount[bin];
            if (reverse) {
                for (int i = end - 1; i >= start; i--) binEntries[i].paint(renderBuffer);
            } else {
                for (int i = start; i < end; i++) binEntries[i].paint(renderBuffer);
            }
            return;
        }
        if (sortedArray != null) {
            if (reverse) {
                for (int i = sortedCount - 1; i >= 0; i--) sortedArray[i].paint(renderBuffer);
            } else {
                for (int i = 0; i < sortedCount; i++) sortedArray[i].paint(renderBuffer);
            }
        } else {
            for (int i = 0; i < shapes.size(); i++) {
                shapes.get(i).paint(renderBuffer);
            }
        }
    }

    /** Returns the bin whose tile exactly matches the context's render area, or -1 if none does. */
    private int matchingBinIndex(RenderingContext renderBuffer) {
        if (!binsActive) return -1;
        int tx = matchAxis(renderBuffer.renderMinX, renderBuffer.renderMaxX, binOriginX, binTileW, binTilesX, binWidth);
        if (tx < 0) return -1;
        // Rows always start at 0; only columns carry an origin.
        int ty = matchAxis(renderBuffer.renderMinY, renderBuffer.renderMaxY, 0, binTileH, binTilesY, binHeight);
        if (ty < 0) return -1;
        return ty * binTilesX + tx;
    }

    /**
     * Returns the tile index whose span along one axis is exactly {@code [min, max)}, or -1.
     * The last tile extends to the full axis length.
     */
    private static int matchAxis(int min, int max, int origin, int tileSize, int count, int total) {
        int rel = min - origin;
        // The render area must start exactly on a tile boundary; otherwise the full sorted queue
        // is painted.
        if (rel < 0 || rel % tileSize != 0) return -1;
        int index = rel / tileSize;
        if (index >= count) return -1;
        // The last tile absorbs the division remainder. With width 1000 and 3 tiles, tileW is 333
        // and the last tile spans 666 to 1000.
        int expectedMax = (index == count - 1) ? origin + total : origin + (index + 1) * tileSize;
        return max == expectedMax ? index : -1;
    }

    // --- Pre-binning for rasterizers (built from the sorted queue, so bins preserve order) ---

    /** Flat entries grouped by bin, in paint order within each bin. */
    private AbstractCoordinateShape[] binEntries;
    /** Per-bin start offset and entry count into {@link #binEntries}. */
    private int[] binStart;
    private int[] binCount;
    /** Build-time (chunk, bin) histogram scratch and write cursors. */
    private int[] binScratch;
    private int binTilesX, binTilesY, binOriginX, binTileW, binTileH, binWidth, binHeight;
    private boolean binsActive;

    /** Bin build parallelizes (per-chunk histograms) only above this queue size. */
    private static final int PARALLEL_BIN_MIN_SHAPES = 8192;

    public void binForTiles(
        int tilesX, int tilesY, int originX, int width, int height, ExecutorService executor) {
        // Bins are cut from the sorted view, so each bin keeps paint order.
        ensureSorted();
        // Bins are switched off first, so every early return below leaves the layer unbinned.
        binsActive = false;
        if (tilesX < 1 || tilesY < 1)
            return;
        // Integer division; pixels past tilesX * tileW belong to the last tile only through
        // clamping and matchAxis.
        int tileW = width / tilesX, tileH = height / tilesY;
        if (tileW <= 0 || tileH <= 0 || sortedCount == 0)
            return;
        buildBins(tilesX, tilesY, originX, tileW, tileH, tilesX * tilesY, executor);
        binsActive = true;
        binTilesX = tilesX;
        binTilesY = tilesY;
        binOriginX = originX;
        binTileW = tileW;
        binTileH = tileH;
        binWidth = width;
        binHeight = height;
    }

    /**
     * A plain int cast truncates toward zero, so -0.5 would become 0. This maps it to -1, so
     * shapes just left of or above the grid fall outside tile 0.
     */
    private static int floorInt(double value) {
        int i = (int) value;
        return i > value ? i - 1 : i;
    }

    /**
     * Counting-sort build: a histogram pass records, per chunk and bin, how many entries
     * that chunk adds; a prefix sum turns it into disjoint per-chunk write offsets so a
     * second pass scatters entries without any contention. Paint order is preserved
     * within each bin.
     */
    private void buildBins(int tilesX, int tilesY, int originX,
                           int tileW, int tileH, int tileCount, ExecutorService executor) {
        AbstractCoordinateShape[] queue = sortedArray;
        int size = sortedCount;
        // About four chunks per processor, but never smaller than 1024 shapes.
        int targetTasks = Runtime.getRuntime().availableProcessors() * 4;
        // With 8 processors there are 32 target tasks. 100000 shapes give chunks of 3125 in 32
        // chunks; 5000 shapes give chunks of 1024 in 5 chunks.
        int chunkSize = Math.max(1024, (size + targetTasks - 1) / targetTasks);
        int chunkCount = (size + chunkSize - 1) / chunkSize;
        double invTileW = 1.0 / tileW;
        double invTileH = 1.0 / tileH;
        if (binStart == null || binStart.length < tileCount) {
            binStart = new int[tileCount];
            binCount = new int[tileCount];
        }
        // Scratch is chunk-major: the cell for chunk c and bin b is c * tileCount + b. Counting
        // needs it zeroed first.
        if (binScratch == null || binScratch.length < chunkCount * tileCount) {
            binScratch = new int[chunkCount * tileCount];
        } else {
            Arrays.fill(binScratch, 0, chunkCount * tileCount, 0);
        }
        // Parallel only with an executor, at least 8192 shapes and more than one chunk.
        boolean parallel = executor != null && size >= PARALLEL_BIN_MIN_SHAPES && chunkCount > 1;
        binPhase(queue, tilesX, tilesY, originX, invTileW, invTileH, chunkCount, chunkSize, tileCount,
                true, parallel, executor); // histogram
        int running = 0;
        // Per-chunk counts become per-chunk write offsets inside each bin. For one bin with chunk
        // counts 3, 0 and 2 the offsets are 0, 3 and 3, with a total of 5. Earlier chunks write
        // first, so paint order holds.
        for (int b = 0; b < tileCount; b++) {
            int total = 0;
            for (int c = 0; c < chunkCount; c++) {
                int cell = c * tileCount + b;
                int count = binScratch[cell];
                binScratch[cell] = total;
                total += count;
            }
            binStart[b] = running;
            binCount[b] = total;
            running += total;
        }
        binEntries = ensureCapacity(binEntries, running);
        // The scatter must use the same chunking as the count. It moves each cell's offset forward
        // in place, so the counts are gone afterwards.
        binPhase(queue, tilesX, tilesY, originX, invTileW, invTileH, chunkCount, chunkSize, tileCount,
                false, parallel, executor); // scatter
    }

    private void binPhase(
        AbstractCoordinateShape[] queue, int tilesX, int tilesY, int originX,
        double invTileW, double invTileH, int chunkCount, int chunkSize, int tileCount,
        boolean countPhase, boolean parallel, ExecutorService executor) {
        int size = sortedCount;
        boolean trace = ThreadActivityRecorder.isEnabled();
        int traceKind = 6 + ThreadActivityRecorder.frameSlot();
        List<Future<?>> futures = parallel ? new ArrayList<>(chunkCount) : null;
        for (int c = 0; c < chunkCount; c++) {
            int chunk = c;
            int from = c * chunkSize;
            int to = Math.min(size, from + chunkSize);
            Runnable body = () -> {
                long t0 = trace ? System.nanoTime() : 0;
                try {
                    // Each chunk touches only its own row of scratch cells, and the prefix sum
                    // gives chunks disjoint ranges of binEntries.
                    binRangeCsr(queue, tilesX, tilesY, originX, invTileW, invTileH,
                            from, to, chunk * tileCount, countPhase);
                } finally {
                    if (trace) ThreadActivityRecorder.record(traceKind, t0, System.nanoTime());
                }
            };
            if (parallel) futures.add(executor.submit(body));
            else body.run();
        }
        if (parallel) {
            awaitAll(futures, "parallel binning");
        }
    }

    /** Counts or scatters {@code [from, to)} into the per-chunk bin cells starting at {@code scratchBase}. */
    private void binRangeCsr(AbstractCoordinateShape[] queue, int tilesX, int tilesY, int originX,
                             double invTileW, double invTileH, int from, int to,
                             int scratchBase, boolean countPhase) {
        for (int i = from; i < to; i++) {
            AbstractCoordinateShape shape = queue[i];
            int minY = floorInt(shape.onScreenMinY(slot) * invTileH);
            int maxY = floorInt(shape.onScreenMaxY(slot) * invTileH);
            // Shapes wholly outside the grid on an axis are skipped. A shape spanning several
            // tiles is entered into each of them.
            if (maxY < 0 || minY >= tilesY) continue;
            if (minY < 0) minY = 0;
            if (maxY >= tilesY) maxY = tilesY - 1;
            int minX = floorInt((shape.onScreenMinX(slot) - originX) * invTileW);
            int maxX = floorInt((shape.onScreenMaxX(slot) - originX) * invTileW);
            if (maxX < 0 || minX >= tilesX) continue;
            if (minX < 0) minX = 0;
            if (maxX >= tilesX) maxX = tilesX - 1;
            for (int ty = minY; ty <= maxY; ty++) {
                int rowBase = ty * tilesX;
                for (int tx = minX; tx <= maxX; tx++) {
                    int b = rowBase + tx;
                    if (countPhase) binScratch[scratchBase + b]++;
                    else binEntries[binStart[b] + binScratch[scratchBase + b]++] = shape;
                }
            }
        }
    }

    /**
     * Returns how many shapes are queued: the sorted count if a sorted view exists, else
     * the merged count, else the size of the shape list.
     */
    public int size() {
        if (sortedArray != null) return sortedCount;
        if (pendingMergeCount > 0) return pendingMergeCount;
        return shapes.size();
    }

    public void queueShapeForRendering(AbstractCoordinateShape shape) {
        shapes.add(shape);
        // A new shape invalidates the sorted view and the bins, so the next sort or paint
        // rebuilds the queue from the shape list.
        sorted = false;
        binsActive = false;
    }

    /** Appends another layer's queued shapes into this one. */
    public void mergeFrom(RenderAggregator other) {
        // Copies references only; the other layer's list is left unchanged.
        shapes.addAll(other.shapes);
        sorted = false;
        binsActive = false;
    }

    /**
     * Builds the merged queue directly from this layer's own shapes followed by every part's
     * shapes, in order. Large merges with several parts copy the parts in parallel.
     */
    public void mergeAllParallel(List<RenderAggregator> parts, ExecutorService executor) {
        int ownSize = shapes.size();
        int total = ownSize;
        for (RenderAggregator part : parts) total += part.shapes.size();
        queueArray = ensureCapacity(queueArray, total);
        AbstractCoordinateShape[] merged = queueArray;
        int partCount = parts.size();
        // Start offset of each part in the merged array. With 10 own shapes and parts of 5 and 7,
        // the offsets are 10, 15 and 22.
        int[] offsets = new int[partCount + 1];
        offsets[0] = ownSize;
        for (int i = 0; i < partCount; i++) {
            offsets[i + 1] = offsets[i] + parts.get(i).shapes.size();
        }
        for (int j = 0; j < ownSize; j++) merged[j] = shapes.get(j);
        // Only this layer's list is emptied; the parts keep their shapes.
        shapes.clear();
        if (executor != null && partCount >= 2 && total >= PARALLEL_BIN_MIN_SHAPES) {
            int copyTasks = Math.min(partCount, Runtime.getRuntime().availableProcessors());
            // Parts are split into contiguous groups. Five parts on 4 processors give groups 0-2,
            // 2-4 and 4-5.
            int perTask = (partCount + copyTasks - 1) / copyTasks;
            List<Future<?>> futures = new ArrayList<>(copyTasks);
            for (int t = 0; t < copyTasks; t++) {
                int from = t * perTask;
                int to = Math.min(partCount, from + perTask);
                // Rounding up can leave trailing tasks with no parts; the group above ends the
                // loop at the fourth task.
                if (from >= to) break;
                futures.add(executor.submit(() -> {
                    for (int i = from; i < to; i++) {
                        ArrayList<AbstractCoordinateShape> partShapes = parts.get(i).shapes;
                        int partSize = partShapes.size();
                        for (int j = 0; j < partSize; j++) merged[offsets[i] + j] = partShapes.get(j);
                    }
                }));
            }
            try {
                for (Future<?> future : futures) future.get();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted during parallel merge", interrupted);
            } catch (ExecutionException failure) {
                throw new RuntimeException("Parallel merge task failed", failure.getCause());
            }
        } else {
            for (int i = 0; i < partCount; i++) {
                ArrayList<AbstractCoordinateShape> partShapes = parts.get(i).shapes;
                for (int j = 0; j < partShapes.size(); j++) merged[offsets[i] + j] = partShapes.get(j);
            }
        }
        // A merge of zero shapes leaves the count at 0, so sort falls back to the empty shape
        // list.
        pendingMergeCount = total;
        sorted = false;
        binsActive = false;
    }

    /** The queued shapes: the sorted view if present, else the merged queue, else the shape list. */
    List<AbstractCoordinateShape> getQueuedShapes() {
        if (sortedArray != null) {
            return Collections.unmodifiableList(Arrays.asList(sortedArray).subList(0, sortedCount));
        }
        if (pendingMergeCount > 0) {
            return Collections.unmodifiableList(Arrays.asList(queueArray).subList(0, pendingMergeCount));
        }
        // This is the live list itself, not a read-only view.
        return shapes;
    }

    /** The current per-bin entry counts (after {@link #binForTiles}), or {@code null} if unbinned. */
    int[] getBinSizes() {
        if (!binsActive) return null;
        // A copy, so callers cannot change the bin counts.
        return Arrays.copyOf(binCount, binTilesX * binTilesY);
    }

    /** Clears the queued shapes and drops the sorted, merged and binned state. */
    public void reset() {
        shapes.clear();
        // The queue and scratch arrays are kept for reuse; only the view into them is dropped.
        sortedArray = null;
        sortedCount = 0;
        pendingMergeCount = 0;
        sorted = false;
        binsActive = false;
    }

    /**
     * Orders shapes by one Z slot, larger Z first, with ties broken by shapeId.
     */
    static class ShapesZIndexComparator implements Comparator<AbstractCoordinateShape>,
        Serializable {

        /** The z-slot whose value orders the queue; set per layer before each sort. */
        int sortSlot;

        @Override
        public int compare(AbstractCoordinateShape o1, AbstractCoordinateShape o2) {
            double z1 = o1.getZ(sortSlot);
            double z2 = o2.getZ(sortSlot);

            // Larger Z sorts first. NaN fails both tests and is ordered by shapeId alone.
            if (z1 < z2) return 1;
            if (z1 > z2) return -1;

            // Deterministic tie-break by creation id, so equal-z shapes always order the same way.
            return Integer.compare(o1.shapeId, o2.shapeId);
        }
    }
}
