package eu.obvevel.aukio.e3d.diag;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records spans of thread activity (kind, start and end in nanoseconds) for frame timing
 * analysis. Off unless {@code -De3d.trace=true}; callers check {@link #isEnabled()} first.
 */
public final class ThreadActivityRecorder {

    /** A recorded span. */
    public record Span(String thread, int kind, long startNanos, long endNanos) {
    }

    private static final boolean ENABLED = Boolean.getBoolean("e3d.trace");
    private static final int MAX_SPANS = 100_000;
    private static final ConcurrentLinkedQueue<Span> SPANS = new ConcurrentLinkedQueue<>();
    private static volatile int frameSlot;

    private ThreadActivityRecorder() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /** Slot (0 to 2) of the frame being rendered, so span kinds of the frames in flight stay apart. */
    public static int frameSlot() {
        return frameSlot;
    }

    public static void setFrameSlot(final int slot) {
        frameSlot = slot;
    }

    public static void record(final int kind, final long startNanos, final long endNanos) {
        if (!ENABLED) return;
        SPANS.add(new Span(Thread.currentThread().getName(), kind, startNanos, endNanos));
        if (SPANS.size() > MAX_SPANS) SPANS.poll();
    }
}
