/*
 * Shows a non-modal dialog with one checkbox for each DeveloperTools flag and a read-only view of
 * the debug log. Each checkbox writes its flag through a setter lambda and asks the view to
 * repaint on its next update, so the change shows at once. A Swing Timer polls the DebugLogBuffer;
 * refreshLog skips the refresh when the entries equal the last list shown, and otherwise replaces
 * the text and scrolls to the end. Closing the dialog runs dispose, which stops the timer.
 */
package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.diag.DebugLogBuffer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The developer tools window of a {@link ViewPanel}: a toggle for each {@link DeveloperTools}
 * flag, and the {@link DebugLogBuffer} contents, refreshed twice a second. Opened and closed by
 * {@link ViewPanel#showDeveloperToolsPanel()}.
 */
public class DeveloperToolsPanel extends JDialog {

    private static final long serialVersionUID = 4102713093861243745L;

    private static final int LOG_REFRESH_MS = 500;

    private final ViewPanel viewPanel;

    private final DebugLogBuffer debugLogBuffer;

    private final JTextArea logArea = new JTextArea();

    private final Timer logRefreshTimer;

    /**
     * Log entries shown in {@link #logArea}, to skip refreshes that would change nothing.
     */
    private List<String> shownEntries = List.of();

    /**
     * @param parent the frame to place the window beside; may be null
     */
    public DeveloperToolsPanel(final Frame parent, final ViewPanel viewPanel,
                               final DeveloperTools developerTools, final DebugLogBuffer debugLogBuffer) {
        // False makes the dialog non-modal, so the view keeps taking input while it is open.
        super(parent, "Developer tools", false);
        this.viewPanel = viewPanel;
        this.debugLogBuffer = debugLogBuffer;
        // Closing goes through the dispose override, which is where the timer is stopped.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Opening the window leaves the keyboard with the view, so the same key closes it again.
        setAutoRequestFocus(false);

        final JPanel toggles = new JPanel();
        toggles.setLayout(new BoxLayout(toggles, BoxLayout.Y_AXIS));
        toggles.setBorder(new EmptyBorder(6, 6, 6, 6));
        toggles.add(toggle("Show polygon borders",
                () -> developerTools.showPolygonBorders, v -> developerTools.showPolygonBorders = v));
        toggles.add(toggle("Show segment boundaries",
                () -> developerTools.showSegmentBoundaries, v -> developerTools.showSegmentBoundaries = v));
        toggles.add(toggle("Render alternate segments",
                () -> developerTools.renderAlternateSegments, v -> developerTools.renderAlternateSegments = v));

        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        final JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setPreferredSize(new Dimension(420, 360));

        getContentPane().add(toggles, BorderLayout.NORTH);
        getContentPane().add(logScroll, BorderLayout.CENTER);
        pack();

        // The dialog goes to the right of the parent, aligned to its top edge; without a parent it
        // is centred on the screen.
        if (parent != null)
            setLocation(parent.getX() + parent.getWidth(), parent.getY());
        else
            setLocationRelativeTo(null);

        // Filling the log once here means it is not empty during the first 500 ms.
        refreshLog();
        // A Swing Timer fires on the event thread, where the text area is updated.
        logRefreshTimer = new Timer(LOG_REFRESH_MS, e -> refreshLog());
        logRefreshTimer.start();
    }

    private JCheckBox toggle(final String label, final Supplier<Boolean> getter, final Consumer<Boolean> setter) {
        // The checkbox starts in the flag's current state.
        final JCheckBox checkBox = new JCheckBox(label, getter.get());
        checkBox.addActionListener(e -> {
            setter.accept(checkBox.isSelected());
            // The flags only change rendering, so without this request the change would appear
            // only when something else caused a new frame.
            viewPanel.repaintDuringNextViewUpdate();
        });
        return checkBox;
    }

    private void refreshLog() {
        final List<String> entries = debugLogBuffer.getEntries();
        // The comparison is element by element. Because shownEntries starts as an empty list, an
        // empty buffer leaves the text untouched.
        if (entries.equals(shownEntries))
            return;
        shownEntries = entries;
        logArea.setText(String.join("\n", entries));
        // Moving the caret to the end scrolls to the newest entry.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    @Override
    public void dispose() {
        // Without this, the timer would keep polling after the window is gone.
        logRefreshTimer.stop();
        super.dispose();
    }
}
