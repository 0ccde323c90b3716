/*
 * Paints a fixed 20-pixel round button with no standard border or fill: a translucent dark disc
 * that darkens on rollover or press, with three white dots across its middle. It never takes
 * focus.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Small round, half transparent button with three dots, shown over a thumbnail to open its menu.
 */
public class JGlassButton extends JButton {

	private static final int SIZE = 20;

	public JGlassButton() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setFocusable(false);
		setOpaque(false);
		setRolloverEnabled(true);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(SIZE, SIZE);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// d is the largest circle that fits, less one pixel, and x, y center it; e.g. at 20×20, d
		// is 19 and x, y are 0.
		int d = Math.min(getWidth(), getHeight()) - 1;
		int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
		boolean over = getModel().isRollover() || getModel().isPressed();
		g2.setColor(new Color(0, 0, 0, over ? 160 : 100));
		g2.fillOval(x, y, d, d);
		g2.setColor(new Color(255, 255, 255, 220));
		// Dots are an eighth of the diameter, at least 2, spaced two dot widths apart; at d=19 the
		// dot is 2 and the dots start at x 4, 8 and 12.
		int dot = Math.max(2, d / 8);
		int cy = y + d / 2 - dot / 2;
		for (int i = -1; i <= 1; i++) {
			g2.fillOval(x + d / 2 - dot / 2 + i * dot * 2, cy, dot, dot);
		}
		g2.dispose();
	}
}
