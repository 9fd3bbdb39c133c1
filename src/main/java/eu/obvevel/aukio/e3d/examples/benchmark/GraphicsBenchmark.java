package eu.obvevel.aukio.e3d.examples.benchmark;

import eu.obvevel.aukio.e3d.gui.FrameListener;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures rendering speed: runs every benchmark test of this package in turn, once with one
 * render thread and once with the panel's default thread count, with the frame rate unlimited,
 * counting the frames drawn in a fixed window. Prints the results and shows them as a table.
 */
public class GraphicsBenchmark {

    private static final long WARM_UP_MILLIS = 1000;
    private static final long MEASURE_MILLIS = 3000;

    public static void main(String[] args) {
        // The launcher calls main on the event thread, which must stay free to show the frames.
        final Thread runner = new Thread(GraphicsBenchmark::run, "Graphics benchmark");
        runner.start();
    }

    private static void run() {
        final BenchmarkTest[] tests = {
                new SolidCubesTest(), new LitSolidCubesTest(), new TexturedCubesTest(),
                new WireframeCubesTest(), new StarGridTest()
        };
        final List<TestResult> results = new ArrayList<>();
        // The panel fixes the size of its worker pool when it first renders, so each thread mode
        // gets a view of its own: one render thread, then the panel's default count.
        for (final boolean singleThread : new boolean[]{true, false}) {
            final ViewFrame viewFrame = new ViewFrame("Graphics Benchmark");
            final ViewPanel viewPanel = viewFrame.getViewPanel();
            viewPanel.getCamera().getTransform().set(0, 0, -1100, 0, 0, 0);
            if (singleThread)
                viewPanel.setNumRenderThreads(1);
            final int threads = viewPanel.getNumRenderThreads();
            // Every frame asks for the next one, so the panel renders as fast as it can.
            final AtomicLong frames = new AtomicLong();
            final FrameListener counter = (panel, milliseconds) -> {
                frames.incrementAndGet();
                return true;
            };
            viewPanel.setFrameRate(0);
            viewPanel.addFrameListener(counter);
            viewPanel.repaintDuringNextViewUpdate();
            try {
                for (final BenchmarkTest test : tests) {
                    if (!viewFrame.isDisplayable()) return;
                    test.setup(viewPanel.getRootShapeCollection());
                    test.setViewPanel(viewPanel);
                    viewFrame.setTitle("Graphics Benchmark - " + test.getName() + ", " + threads + " thread(s)");
                    Thread.sleep(WARM_UP_MILLIS);
                    final long startFrames = frames.get();
                    final long startNanos = System.nanoTime();
                    Thread.sleep(MEASURE_MILLIS);
                    final long frameCount = frames.get() - startFrames;
                    final double seconds = (System.nanoTime() - startNanos) / 1e9;
                    test.teardown(viewPanel.getRootShapeCollection());
                    results.add(new TestResult(test.getName(), frameCount, seconds, threads));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                viewPanel.removeFrameListener(counter);
            }
            viewPanel.stop();
            viewFrame.dispose();
        }
        printResults(results);
        SwingUtilities.invokeLater(() -> showResults(results));
    }

    private static void printResults(final List<TestResult> results) {
        System.out.printf(Locale.ROOT, "%-18s %7s %7s %8s %8s%n", "Test", "Threads", "Frames", "Seconds", "FPS");
        for (final TestResult result : results) {
            System.out.printf(Locale.ROOT, "%-18s %7d %7d %8.2f %8.1f%n", result.testName,
                    result.threadCount, result.frameCount, result.durationSeconds, result.averageFps);
        }
    }

    private static void showResults(final List<TestResult> results) {
        final String[] columns = {"Test", "Threads", "Frames", "Seconds", "FPS"};
        final Object[][] rows = new Object[results.size()][];
        for (int i = 0; i < results.size(); i++) {
            final TestResult result = results.get(i);
            rows[i] = new Object[]{result.testName, result.threadCount, result.frameCount,
                    String.format(Locale.ROOT, "%.2f", result.durationSeconds),
                    String.format(Locale.ROOT, "%.1f", result.averageFps)};
        }
        final JFrame frame = new JFrame("Graphics Benchmark results");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(new JTable(rows, columns)));
        frame.setSize(520, 240);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
