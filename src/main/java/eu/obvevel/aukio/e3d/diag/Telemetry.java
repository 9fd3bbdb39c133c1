package eu.obvevel.aukio.e3d.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

/**
 * Named live sources of engine state. A snapshot asks every source for its current line.
 */
public final class Telemetry {

    private static final Map<String, Supplier<String>> SOURCES = new ConcurrentSkipListMap<>();

    private Telemetry() {
    }

    /**
     * Registers a source; a later one of the same name replaces it.
     */
    public static void registerSource(final String name, final Supplier<String> source) {
        SOURCES.put(name, source);
    }

    /**
     * One line per source, in name order: {@code name: value}.
     */
    public static String snapshot() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, Supplier<String>> entry : SOURCES.entrySet()) {
            String value;
            try {
                value = entry.getValue().get();
            } catch (RuntimeException e) {
                value = "unavailable (" + e + ")";
            }
            sb.append(entry.getKey()).append(": ").append(value).append('\n');
        }
        return sb.toString();
    }
}
