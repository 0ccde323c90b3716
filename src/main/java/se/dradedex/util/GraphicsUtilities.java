package se.dradedex.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Image size and scaling helpers.
 */
public class GraphicsUtilities {

	/**
	 * The size of a width x height image scaled down, keeping its proportions, to fit within bounds.
	 * An image that already fits keeps its size (never enlarged); no side gets smaller than 1.
	 */
	public static Dimension fitWithinBounds(int width, int height, Dimension bounds) {
		if (width <= bounds.width && height <= bounds.height)
			return new Dimension(width, height);
		// The smaller ratio decides so both sides fit; 4000x3000 in 800x800 gives min(0.2, 0.267)
		// = 0.2, so 800x600.
		double scale = Math.min((double) bounds.width / width, (double) bounds.height / height);
		return new Dimension(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
	}

	/** A copy with its own raster (not sharing data with the source or a parent raster). */
	public static BufferedImage duplicate(BufferedImage img) {
		ColorModel cm = img.getColorModel();
		// The compatible raster is a fresh one of the same size, so pixels are copied rather than
		// shared.
		WritableRaster raster = img.copyData(img.getRaster().createCompatibleWritableRaster());
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Scales img to width x height. With higherQuality set, a downscale goes in steps of at most one
	 * half, which with bilinear or bicubic hints gives a smoother result than one single step.
	 * @param hint a RenderingHints.VALUE_INTERPOLATION_* value
	 */
	public static BufferedImage getFasterScaledInstance(BufferedImage img, int width, int height, Object hint, boolean higherQuality) {
		// Alpha is kept only when the source may have transparency.
		int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = img;
		int w = img.getWidth(), h = img.getHeight();
		// Without higherQuality, or when enlarging along a side, that side goes to its target size
		// in the single first pass.
		if (!higherQuality || width >= w)
			w = width;
		if (!higherQuality || height >= h)
			h = height;
		do {
			// Halving never goes below the target; 1000 to 300 runs 500, then 300.
			if (w > width)
				w = Math.max(w / 2, width);
			if (h > height)
				h = Math.max(h / 2, height);
			// A BufferedImage must be at least 1x1, so a zero or negative target still yields one
			// pixel.
			BufferedImage tmp = new BufferedImage(Math.max(1, w), Math.max(1, h), type);
			Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, tmp.getWidth(), tmp.getHeight(), null);
			g2.dispose();
			ret = tmp;
		} while (w != width || h != height);
		return ret;
	}
}
