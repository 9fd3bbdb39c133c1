package eu.obvevel.aukio.e3d.gui;

import javax.swing.JFrame;
import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window showing one {@link ViewPanel}, opened at the panel's size. Closing it stops the panel
 * and disposes the window; the JVM keeps running, as the demo launcher starts demos in its own
 * JVM.
 * <ul>
 *   <li>F11 toggles borderless fullscreen.</li>
 *   <li>SHIFT+F11 toggles side-by-side stereo rendering.</li>
 * </ul>
 */
public class ViewFrame extends JFrame {

    private static final long serialVersionUID = -6311924263180557816L;

    private final ViewPanel viewPanel;

    public ViewFrame(final String title) {
        super(title);
        viewPanel = new ViewPanel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                viewPanel.stop();
            }
        });

        viewPanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_F11)
                    return;
                if (e.isShiftDown())
                    viewPanel.setStereoModeEnabled(!viewPanel.isStereoModeEnabled());
                else
                    toggleFullscreen();
            }
        });

        getContentPane().add(viewPanel, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public ViewPanel getViewPanel() {
        return viewPanel;
    }

    /**
     * Fullscreen goes through the screen device, which shows the window without decorations over
     * the whole screen; leaving it restores the window as it was.
     */
    private void toggleFullscreen() {
        final GraphicsDevice device = getGraphicsConfiguration().getDevice();
        device.setFullScreenWindow(device.getFullScreenWindow() == this ? null : this);
        viewPanel.requestFocus();
    }
}
