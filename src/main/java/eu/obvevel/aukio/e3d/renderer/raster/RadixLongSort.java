package eu.obvevel.aukio.e3d.renderer.raster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stable least-significant-digit radix sort of (long key, int index) pairs, 8 bits per pass,
 * keys compared as unsigned. Used to put large render queues into paint order.
 */
public final class RadixLongSort {

    private static final int PASSES = 8;
    private static final int BUCKETS = 256;

    /** Work on one chunk {@code [from, to)} of an index range; {@code t} is the chunk number. */
    @FunctionalInterface
    public interface ChunkTask {
        void run(int t, int from, int to);
    }

    private RadixLongSort() {
    }

    /**
     * Sort key for a Z value: keys in ascending unsigned order put larger Z first, matching the
     * render queue comparator.
     */
    public static long zSortKey(final double z) {
        final long bits = Double.doubleToLongBits(z);
        // Ascending-orderable form of the double, then inverted for descending Z.
        final long ascending = bits ^ (bits < 0 ? 0xFFFFFFFFFFFFFFFFL : 0x8000000000000000L);
        return ~ascending;
    }

    /**
     * Sorts the first {@code length} pairs by key. The result ends in {@code keys} and
     * {@code idx}; the tmp arrays are scratch of at least the same length.
     */
    public static void sortPairs(final long[] keys, final int[] idx, final int length,
                                 final long[] tmpKeys, final int[] tmpIdx) {
        long[] srcK = keys, dstK = tmpKeys;
        int[] srcI = idx, dstI = tmpIdx;
        final int[] count = new int[BUCKETS];
        for (int pass = 0; pass < PASSES; pass++) {
            final int shift = pass * 8;
            java.util.Arrays.fill(count, 0);
            for (int i = 0; i < length; i++) count[(int) (srcK[i] >>> shift) & 0xFF]++;
            int sum = 0;
            for (int b = 0; b < BUCKETS; b++) {
                final int c = count[b];
                count[b] = sum;
                sum += c;
            }
            for (int i = 0; i < length; i++) {
                final int pos = count[(int) (srcK[i] >>> shift) & 0xFF]++;
                dstK[pos] = srcK[i];
                dstI[pos] = srcI[i];
            }
            final long[] k = srcK; srcK = dstK; dstK = k;
            final int[] x = srcI; srcI = dstI; dstI = x;
        }
        // An even pass count leaves the result in the original arrays.
    }

    /**
     * Parallel form of {@link #sortPairs}: each of {@code threads} chunks counts its digits
     * into its own row of {@code hist} (at least threads * 256 ints), then scatters to offsets
     * that keep chunk order, so the sort stays stable.
     */
    public static void sortPairsParallel(final long[] keys, final int[] idx, final int length,
                                         final long[] tmpKeys, final int[] tmpIdx,
                                         final int[] hist, final ExecutorService executor,
                                         final int threads) {
        final int chunk = (length + threads - 1) / threads;
        long[] srcK = keys, dstK = tmpKeys;
        int[] srcI = idx, dstI = tmpIdx;
        for (int pass = 0; pass < PASSES; pass++) {
            final int shift = pass * 8;
            final long[] sk = srcK, dk = dstK;
            final int[] si = srcI, di = dstI;
            java.util.Arrays.fill(hist, 0, threads * BUCKETS, 0);
            runChunks(executor, length, chunk, (t, from, to) -> {
                final int base = t * BUCKETS;
                for (int i = from; i < to; i++) hist[base + ((int) (sk[i] >>> shift) & 0xFF)]++;
            });
            // Digit-major, then chunk: every chunk's run of a digit follows the earlier chunks'.
            int sum = 0;
            for (int b = 0; b < BUCKETS; b++) {
                for (int t = 0; t < threads; t++) {
                    final int c = hist[t * BUCKETS + b];
                    hist[t * BUCKETS + b] = sum;
                    sum += c;
                }
            }
            runChunks(executor, length, chunk, (t, from, to) -> {
                final int base = t * BUCKETS;
                for (int i = from; i < to; i++) {
                    final int pos = hist[base + ((int) (sk[i] >>> shift) & 0xFF)]++;
                    dk[pos] = sk[i];
                    di[pos] = si[i];
                }
            });
            final long[] k = srcK; srcK = dstK; dstK = k;
            final int[] x = srcI; srcI = dstI; dstI = x;
        }
    }

    /**
     * Runs the task over {@code [0, length)} in chunks of {@code chunkSize} on the executor and
     * waits for all of them; a task's failure is rethrown.
     */
    public static void runChunks(final ExecutorService executor, final int length,
                                 final int chunkSize, final ChunkTask task) {
        final List<Future<?>> futures = new ArrayList<>();
        for (int t = 0, from = 0; from < length; t++, from += chunkSize) {
            final int chunkNumber = t, start = from, end = Math.min(length, from + chunkSize);
            futures.add(executor.submit(() -> task.run(chunkNumber, start, end)));
        }
        try {
            for (final Future<?> future : futures) future.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted during radix sort", interrupted);
        } catch (ExecutionException failure) {
            throw new RuntimeException("Radix sort task failed", failure.getCause());
        }
    }
}
