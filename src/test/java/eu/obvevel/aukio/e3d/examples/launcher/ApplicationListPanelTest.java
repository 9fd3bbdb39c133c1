package eu.obvevel.aukio.e3d.examples.launcher;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApplicationListPanelTest {

    /**
     * The list is the "Essentials" header with its 13 demos, then the "Demos" header with its
     * 12: one button per demo, each with a name of its own.
     */
    @Test
    void twoSectionsHoldOneNamedButtonPerDemo() {
        final Map<String, Integer> buttonsPerSection = new LinkedHashMap<>();
        final List<String> names = new ArrayList<>();
        String section = null;
        for (final Component component : new ApplicationListPanel().getComponents()) {
            // Headers are the bold labels; the plain ones describe the button before them.
            if (component instanceof JLabel label && label.getFont().isBold()) {
                section = label.getText();
                buttonsPerSection.put(section, 0);
            } else if (component instanceof JButton button) {
                names.add(button.getText());
                buttonsPerSection.merge(section, 1, Integer::sum);
            }
        }
        assertEquals("{Essentials=13, Demos=12}", buttonsPerSection.toString());
        assertEquals(25, new HashSet<>(names).size(), names.toString());
    }
}
