/*
 * Places a top-aligned warning icon left of the content inside a rounded amber line with inner
 * padding.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A framed warning with an icon beside the given content.
 */
@SuppressWarnings("serial")
public class JWarningPanel extends JPanel {

    private static final Color WARNING = new Color(0xe0a000);

    public JWarningPanel(JComponent content) {
        super(new BorderLayout(8, 0));
        JLabel icon = new JLabel(Icons.get("warning", 24));
        icon.setVerticalAlignment(JLabel.TOP);
        add(icon, BorderLayout.WEST);
        // The content stops painting its own background, so the panel's background shows through
        // it.
        content.setOpaque(false);
        add(content, BorderLayout.CENTER);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(WARNING, 1, true),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
    }
}
