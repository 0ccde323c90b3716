package net.milenix.component;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Groups components into one transparent panel, so a layout treats them as a single cell.
 */
public class Group {

    private Group() {
    }

    /**
     * The components side by side, e.g. a field and its unit label.
     */
    public static JComponent horizontally(Component... components) {
        return group(BoxLayout.LINE_AXIS, components);
    }

    /**
     * The components stacked and left aligned, e.g. a label above its field.
     */
    public static JComponent vertically(Component... components) {
        return group(BoxLayout.PAGE_AXIS, components);
    }

    private static JComponent group(int axis, Component... components) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, axis));
        // Transparent, so the parent's background shows around the grouped components.
        panel.setOpaque(false);
        for (Component c : components) {
            // Components that are not JComponents keep their own alignment.
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                // BoxLayout places children by their alignment. Equal values keep a stack on one
                // left edge and centre a row vertically.
                jc.setAlignmentX(Component.LEFT_ALIGNMENT);
                jc.setAlignmentY(Component.CENTER_ALIGNMENT);
            }
            panel.add(c);
        }
        return panel;
    }
}
