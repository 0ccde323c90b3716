/*
 * Border that draws one line across the top in the Separator.foreground color from UIManager, gray
 * when that key is missing, with one pixel of top inset.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * One pixel line along the top edge, in the separator color.
 */
public class NorthLineBorder extends AbstractBorder {

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color color = UIManager.getColor("Separator.foreground");
		g.setColor(color != null ? color : Color.GRAY);
		// x + width - 1 is the last pixel column of the border area.
		g.drawLine(x, y, x + width - 1, y);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(1, 0, 0, 0);
		return insets;
	}
}
