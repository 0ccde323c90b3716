package net.milenix.filterManager;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * What the views that try filters on an image (FilterManagerFriend panels) do alike: image copies
 * and scaling, and the panel with the controls of the filter being tried.
 */
public final class FilterViews {

	private FilterViews() {
	}

	/** The icon's image drawn into an RGB image of its size. */
	public static BufferedImage toImage(ImageIcon icon) {
		// The new RGB image starts black and has no alpha, so transparent parts of the icon end up
		// black.
		return copy(icon.getImage(), icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB, null);
	}

	/** A copy of bi of the given image type. */
	public static BufferedImage copy(BufferedImage bi, int type) {
		return copy(bi, bi.getWidth(), bi.getHeight(), type, null);
	}

	/**
	 * bi scaled down to fit width x height (never enlarged: bi itself when it fits), as an image of
	 * the given type drawn with the given interpolation hint.
	 */
	public static BufferedImage scaleToFit(BufferedImage bi, int width, int height, int type, Object interpolation) {
		// Example: 800x600 into 400x400 gives s = min(1, 0.5, 0.667) = 0.5, so 400x300.
		double s = Math.min(1.0, Math.min((double) width / bi.getWidth(), (double) height / bi.getHeight()));
		if (s >= 1.0) {
			return bi;
		}
		// Keeps very thin images from rounding to a zero size, which BufferedImage rejects.
		int w = Math.max(1, (int) (bi.getWidth() * s));
		int h = Math.max(1, (int) (bi.getHeight() * s));
		return copy(bi, w, h, type, interpolation);
	}

	private static BufferedImage copy(java.awt.Image image, int w, int h, int type, Object interpolation) {
		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		// Only with a hint is the image scaled to w x h; otherwise it is drawn at its own size and
		// clipped to w x h.
		if (interpolation != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
			g.drawImage(image, 0, 0, w, h, null);
		} else {
			g.drawImage(image, 0, 0, null);
		}
		g.dispose();
		return out;
	}

	/** Shows the controls of the filter manager's current filter, and its own controls below, in controlsPanel. */
	public static void showControls(FilterManager filterManager, JPanel controlsPanel, JComponent owner) {
		controlsPanel.removeAll();
		JPanel controls = filterManager.getFilterControls();
		if (controls != null) {
			controlsPanel.add(controls, BorderLayout.CENTER);
		}
		controlsPanel.add(filterManager.getFilterManagerControls(), BorderLayout.SOUTH);
		controlsPanel.setVisible(true);
		// Needed after changing the children, or the new controls are not laid out.
		owner.revalidate();
		owner.repaint();
	}

	/** Empties and hides controlsPanel. */
	public static void closeControls(JPanel controlsPanel, JComponent owner) {
		controlsPanel.removeAll();
		controlsPanel.setVisible(false);
		owner.revalidate();
	}
}
