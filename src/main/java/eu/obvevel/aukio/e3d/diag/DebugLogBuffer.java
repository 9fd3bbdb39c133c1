package eu.obvevel.aukio.e3d.diag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded log of timestamped developer messages. When full, the oldest message is dropped.
 * Shown by the developer tools panel.
 */
public class DebugLogBuffer {

    private final int capacity;
    private final ArrayDeque<String> entries = new ArrayDeque<>();

    public DebugLogBuffer(final int capacity) {
        this.capacity = capacity;
    }

    public synchronized void log(final String message) {
        if (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(String.format("%tT %s", System.currentTimeMillis(), message));
    }

    public synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }
}
