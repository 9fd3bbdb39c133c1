package eu.obvevel.aukio.e3d.diag;

/**
 * Always-on diagnostics: an uncaught exception in any thread is reported with the live
 * telemetry sources, so a failure report shows the state the engine was in.
 */
public final class Diagnostics {

    private static boolean installed;

    private Diagnostics() {
    }

    /**
     * Installs the default uncaught-exception handler once; later calls do nothing.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("Uncaught exception in thread " + thread.getName());
            error.printStackTrace();
            System.err.print(Telemetry.snapshot());
        });
    }
}
