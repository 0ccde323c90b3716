package net.milenix.review;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.swing.border.AbstractBorder;

/**
 * Border drawn with any stroke and a separate paint (colour, texture, gradient) for each side; a
 * side with no paint is left out and takes no space.
 */
class FlexibleStrokeBorder extends AbstractBorder {

	private final Stroke stroke;
	private final Paint left, bottom, right, top;

	/**
	 * The sides go counterclockwise from the left: left, bottom, right, top.
	 */
	FlexibleStrokeBorder(Stroke stroke, Paint left, Paint bottom, Paint right, Paint top) {
		this.stroke = stroke;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}

	private int thickness() {
		return stroke instanceof BasicStroke ? (int) Math.ceil(((BasicStroke) stroke).getLineWidth()) : 1;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		int t = thickness();
		insets.set(top != null ? t : 0, left != null ? t : 0, bottom != null ? t : 0, right != null ? t : 0);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setStroke(stroke);
		// Lines run through the middle of their side so the stroke stays inside the border.
		double half = thickness() / 2.0;
		if (top != null) {
			g2.setPaint(top);
			g2.draw(new Line2D.Double(x, y + half, x + width, y + half));
		}
		if (bottom != null) {
			g2.setPaint(bottom);
			g2.draw(new Line2D.Double(x, y + height - half, x + width, y + height - half));
		}
		if (left != null) {
			g2.setPaint(left);
			g2.draw(new Line2D.Double(x + half, y, x + half, y + height));
		}
		if (right != null) {
			g2.setPaint(right);
			g2.draw(new Line2D.Double(x + width - half, y, x + width - half, y + height));
		}
		g2.dispose();
	}
}
