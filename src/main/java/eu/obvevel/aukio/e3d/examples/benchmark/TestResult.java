package eu.obvevel.aukio.e3d.examples.benchmark;

/**
 * Immutable result of a single benchmark test run.
 */
public class TestResult {

    /**
     * Human-readable name of the test (e.g. "Solid Cubes").
     */
    public final String testName;

    /**
     * Total number of frames rendered during the measurement window.
     */
    public final long frameCount;

    /**
     * Actual duration of the measurement window in seconds.
     */
    public final double durationSeconds;

    /**
     * Average frames per second ({@code frameCount / durationSeconds}).
     */
    public final double averageFps;

    /**
     * Number of rendering threads used during this test.
     */
    public final int threadCount;

    /**
     * Immutable: every field is final and is set only here.
     */
    public TestResult(String testName, long frameCount,
                      double durationSeconds, int threadCount) {
        this.testName = testName;
        this.frameCount = frameCount;
        this.durationSeconds = durationSeconds;
        // long / double is floating-point division, so 300 frames over 5.0 s gives 60.0. A zero
        // duration gives Infinity, or NaN when there are also zero frames.
        this.averageFps = frameCount / durationSeconds;
        this.threadCount = threadCount;
    }
}
