package net.milenix.filters.arty.effects;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterManagerInterface;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.JAFilter;

/**
 * Base of the artistic effects: pixel access and colour curves for the subclasses, and the plumbing
 * that lets an effect run both as an album filter and as an editor filter without settings.
 */
public abstract class ArtySupport implements JAFilter, MileNixImageFilter {

	private transient FilterManagerInterface filterManager;
	private transient BufferedImage previewImage;

	/**
	 * Applies the effect and returns the result; the input image is left unchanged.
	 */
	public abstract BufferedImage filter(BufferedImage bi);

	@Override
	public BufferedImage filter(BufferedImage bi, Map map) {
		// The variables map is ignored.
		return filter(bi);
	}

	/**
	 * Returns a copy of the image in the given type.
	 */
	protected BufferedImage convertType(BufferedImage bi, int type) {
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * The image's pixels as packed ARGB values, row by row.
	 */
	protected int[] getPixels(BufferedImage bi) {
		int w = bi.getWidth();
		// Converts to default ARGB whatever the image type; the array holds width * height values.
		return bi.getRGB(0, 0, w, bi.getHeight(), null, 0, w);
	}

	/**
	 * Writes packed ARGB pixels, row by row, into the image and returns it.
	 */
	protected BufferedImage setPixels(BufferedImage bi, int[] pixels) {
		int w = bi.getWidth();
		// pixels must hold at least width * height values.
		bi.setRGB(0, 0, w, bi.getHeight(), pixels, 0, w);
		return bi;
	}

	/**
	 * Maps the red, green and blue values through one curve each. Curve c goes through the points
	 * (inputs[c][i], outputs[c][i]), with straight lines between them; alpha is kept.
	 */
	protected int[] applyColorCurves(int[] pixels, double[][] inputs, double[][] outputs) {
		// inputs and outputs need at least 3 curves, and each curve needs inputs in ascending
		// order, as many as its outputs.
		int[][] tables = new int[3][];
		for (int c = 0; c < 3; c++) {
			tables[c] = curve(inputs[c], outputs[c]);
		}
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = tables[0][(p >> 16) & 0xff];
			int g = tables[1][(p >> 8) & 0xff];
			int b = tables[2][p & 0xff];
			// The alpha bits pass through unchanged.
			out[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return out;
	}

	private static int[] curve(double[] in, double[] out) {
		int[] table = new int[256];
		for (int v = 0; v < 256; v++) {
			double y;
			// Values before the first point or after the last take that point's output.
			if (v <= in[0]) {
				y = out[0];
			} else if (v >= in[in.length - 1]) {
				y = out[out.length - 1];
			} else {
				int i = 1;
				// Stops because v lies below the last input; unsorted inputs give wrong segments.
				while (in[i] < v) {
					i++;
				}
				// Example: points (0,0), (128,160), (255,255) and v = 64 give t = 0.5 and y = 80.
				double t = (v - in[i - 1]) / (in[i] - in[i - 1]);
				y = out[i - 1] + t * (out[i] - out[i - 1]);
			}
			table[v] = (int) Math.max(0, Math.min(255, Math.round(y)));
		}
		return table;
	}

	@Override
	public FilterProperties getProperties() {
		return new FilterProperties(getName(), getDescription());
	}

	@Override
	public boolean isPrescale() {
		// Runs on the scaled image only.
		return false;
	}

	@Override
	public boolean isPostscale() {
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public JPanel getControls() {
		return null;
	}

	@Override
	public void setFilterManager(FilterManagerInterface filterManager) {
		this.filterManager = filterManager;
	}

	/**
	 * An effect has no settings, so its preview is shown as soon as the image is set.
	 */
	@Override
	public void setPreviewImage(BufferedImage bi) {
		previewImage = bi;
		if (filterManager != null && bi != null) {
			// With no settings to wait for, the preview is rendered at once.
			filterManager.setGUIImage(renderImage(bi));
		}
	}

	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		return filter(bi);
	}

	@Override
	public void dispose() {
		previewImage = null;
	}
}
