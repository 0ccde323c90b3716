/*
 * Draws a horizontal line with an optional title to its left: the title label sits west and the
 * separator fills the center, and setText hides the label when there is no title.
 */
package se.dradedex.component;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Horizontal separator line, optionally preceded by a title.
 */
public class JSmartSeparator extends JPanel {

	private final JLabel label = new JLabel();

	public JSmartSeparator() {
		// A null text gives a line without a title.
		this(null);
	}

	public JSmartSeparator(String text) {
		super(new BorderLayout(6, 0));
		setOpaque(false);
		JPanel line = new JPanel(new BorderLayout());
		line.setOpaque(false);
		line.add(new JSeparator(), BorderLayout.CENTER);
		// Centers the line vertically next to the title.
		JPanel middle = new JPanel(new MiddleLayout());
		middle.setOpaque(false);
		middle.add(line);
		add(middle, BorderLayout.CENTER);
		// West places the title before the line, leaving the rest of the width to the line.
		add(label, BorderLayout.WEST);
		setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		setText(text);
	}

	public void setText(String text) {
		label.setText(text);
		// BorderLayout skips hidden components, so a null or empty text leaves no gap before the
		// line.
		label.setVisible(text != null && !text.isEmpty());
	}

	public String getText() {
		return label.getText();
	}
}
