package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A thumbnail icon drawn at its size in logical pixels: on a HiDPI screen a thumbnail rendered at
 * screen resolution takes the size of a normal one and keeps its sharpness.
 */
class ScaledIcon implements Icon {

	private final ImageIcon icon;
	private final Component component;

	ScaledIcon(ImageIcon icon, Component component) {
		this.icon = icon;
		this.component = component;
	}

	/**
	 * Screen scale factor. Falls back to 1.0 when there is no component, no graphics configuration
	 * yet (not shown), or a non-positive scale.
	 */
	private double scale() {
		GraphicsConfiguration gc = component != null ? component.getGraphicsConfiguration() : null;
		double s = gc != null ? gc.getDefaultTransform().getScaleX() : 1.0;
		return s > 0 ? s : 1.0;
	}

	@Override
	public int getIconWidth() {
		// A 200-pixel-wide image on a screen scaled 2.0 reports 100.
		return icon != null ? (int) Math.round(icon.getIconWidth() / scale()) : 0;
	}

	@Override
	public int getIconHeight() {
		return icon != null ? (int) Math.round(icon.getIconHeight() / scale()) : 0;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon == null) {
			return;
		}
		// Hints are set on a copy, so the caller's Graphics keeps its settings.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(icon.getImage(), x, y, getIconWidth(), getIconHeight(), c);
		g2.dispose();
	}
}
