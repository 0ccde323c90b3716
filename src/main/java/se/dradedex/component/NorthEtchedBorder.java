/*
 * Border that draws an etched line two pixels high along the top: a darker shade of the
 * background, then a brighter one below it, with only those two pixels as top inset.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Etched line (shadow over highlight) along the top edge.
 */
public class NorthEtchedBorder extends AbstractBorder {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// LIGHT_GRAY stands in when the component has no background.
		Color bg = c.getBackground() != null ? c.getBackground() : Color.LIGHT_GRAY;
		g.setColor(bg.darker());
		g.drawLine(x, y, x + width - 1, y);
		g.setColor(bg.brighter());
		g.drawLine(x, y + 1, x + width - 1, y + 1);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills and returns the passed Insets, as AbstractBorder expects.
		insets.set(2, 0, 0, 0);
		return insets;
	}
}
