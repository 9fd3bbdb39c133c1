/*
 * Opens the launcher window, a frame holding an ApplicationListPanel, packed to its contents,
 * centred and kept from shrinking below that size.
 */
package eu.obvevel.aukio.e3d.examples.launcher;

import java.awt.BorderLayout;

import javax.swing.JFrame;

class Main {

    public static void main(String[] args) {
        buildAndShowGuiWindow();
    }

    private static void buildAndShowGuiWindow() {
        JFrame frame = new JFrame("Aukio 3D engine demos");
        // Closing disposes only this frame instead of exiting the JVM.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(new ApplicationListPanel(), BorderLayout.CENTER);
        frame.pack();
        frame.setMinimumSize(frame.getSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
