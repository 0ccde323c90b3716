package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * Text field with an icon inside its left edge (e.g. a magnifier in a search field).
 */
public class JIconTextField extends JSmartTextField {

	private static final int GAP = 4;

	private Icon icon;
	private Border baseBorder;

	public JIconTextField(int columns) {
		super(columns);
		// An own keymap, so actions added to it (the search bar's Escape) do not reach every text field
		setKeymap(addKeymap(null, getKeymap()));
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		// The original border is captured only once, so repeated setIcon calls don't nest compound
		// borders.
		if (baseBorder == null) {
			baseBorder = getBorder();
		}
		// A 16 px icon reserves 20 px of left padding. No icon reserves none.
		int room = icon != null ? icon.getIconWidth() + GAP : 0;
		setBorder(BorderFactory.createCompoundBorder(baseBorder, BorderFactory.createEmptyBorder(0, room, 0, 0)));
		revalidate();
		repaint();
	}

	public Icon getIcon() {
		return icon;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (icon != null) {
			Insets in = baseBorder != null ? baseBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
			// The icon sits 2 px inside the original border's left inset and is centered
			// vertically.
			icon.paintIcon(this, g, in.left + GAP / 2, (getHeight() - icon.getIconHeight()) / 2);
		}
	}
}
