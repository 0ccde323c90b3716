package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Soft drop shadow along the right and bottom edges.
 */
public class ShadowBorder extends AbstractBorder {

	private static final int SIZE = 4;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		for (int i = 0; i < SIZE; i++) {
			// Darkest next to the content, fading outwards.
			g.setColor(new Color(0, 0, 0, 60 - i * 60 / SIZE));
			int right = x + width - SIZE + i;
			int bottom = y + height - SIZE + i;
			// The lines start SIZE + i in from the top and left corners, so the shadow looks
			// offset from the content.
			g.drawLine(right, y + SIZE + i, right, bottom);
			g.drawLine(x + SIZE + i, bottom, right - 1, bottom);
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Space only on the right and bottom, where the shadow is drawn.
		insets.set(0, 0, SIZE, SIZE);
		return insets;
	}
}
