/*
 * Converts the image to packed int pixels and unpacks them into a float array of four channels per
 * pixel. It resamples that array across the width and then down the columns, and packs the result
 * back into a new image. The chosen Type supplies the kernel shape and its support radius. For
 * each output position, resample computes the source taps and their normalised weights once, then
 * reuses them for every row or column.
 */
package se.dradedex.milenix.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import net.milenix.util.Profiler;

/**
 * Scales by resampling with a filter kernel, one direction at a time. The kernel is widened when
 * shrinking, so every source pixel contributes (no aliasing). Colors are weighted by alpha.
 */
public class CustomScaler extends ImageScaler {

	/**
	 * The resampling filters. STANDARD stands for the built-in smooth scaling; used here it
	 * resamples like TRIANGLE.
	 */
	public enum Type {
		STANDARD(1),
		TRIANGLE(1),
		HERMITE(1),
		BELL(1.5),
		BSPLINE(2),
		MITCHELL(2),
		LANCZOS3(3),
		BLACKMAN_SINC(4);

		/**
		 * Half-width of the kernel in source pixels at scale 1; apply returns 0 for any distance
		 * at or beyond it.
		 */
		final double support;

		Type(double support) {
			this.support = support;
		}

		double apply(double x) {
			// Every kernel is symmetric, so only the distance from the centre matters.
			x = Math.abs(x);
			switch (this) {
				case HERMITE:
					return x < 1 ? (2 * x - 3) * x * x + 1 : 0;
				case BELL:
					if (x < 0.5) return 0.75 - x * x;
					if (x < 1.5) return 0.5 * (x - 1.5) * (x - 1.5);
					return 0;
				case BSPLINE:
					if (x < 1) return (0.5 * x - 1) * x * x + 2.0 / 3;
					if (x < 2) return Math.pow(2 - x, 3) / 6;
					return 0;
				case MITCHELL: {
					final double b = 1.0 / 3, c = 1.0 / 3;
					if (x < 1) return ((12 - 9 * b - 6 * c) * x * x * x + (-18 + 12 * b + 6 * c) * x * x + (6 - 2 * b)) / 6;
					if (x < 2) return ((-b - 6 * c) * x * x * x + (6 * b + 30 * c) * x * x + (-12 * b - 48 * c) * x + (8 * b + 24 * c)) / 6;
					return 0;
				}
				case LANCZOS3:
					return x < 3 ? sinc(x) * sinc(x / 3) : 0;
				case BLACKMAN_SINC:
					return x < 4 ? sinc(x) * (0.42 + 0.5 * Math.cos(Math.PI * x / 4) + 0.08 * Math.cos(2 * Math.PI * x / 4)) : 0;
				// Reached by STANDARD and TRIANGLE: a tent falling from 1 at the centre to 0 at
				// distance 1.
				default:
					return x < 1 ? 1 - x : 0;
			}
		}

		private static double sinc(double x) {
			// The limit of sin(x)/x at zero, which avoids computing 0/0.
			if (x == 0) {
				return 1;
			}
			x *= Math.PI;
			return Math.sin(x) / x;
		}
	}

	private final Type type;

	/**
	 * A medium quality scaler (TRIANGLE, i.e. linear).
	 */
	public CustomScaler() {
		this(Type.TRIANGLE);
	}

	public CustomScaler(Type type) {
		this.type = type;
	}

	@Override
	public BufferedImage scale(Image image, int width, int height) {
		try (Profiler.Sample _s = Profiler.profile()) {
			BufferedImage src = toIntImage(image);
			// Opaque sources get alpha forced to 1 and are written back as TYPE_INT_RGB.
			boolean alpha = src.getTransparency() != Transparency.OPAQUE;
			int sw = src.getWidth(), sh = src.getHeight();
			int[] pixels = src.getRGB(0, 0, sw, sh, null, 0, sw);
			// Premultiplied channels a, r, g, b
			float[] data = new float[sw * sh * 4];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				// The unsigned shift keeps alpha in 0..255 even when the top bit is set.
				float a = alpha ? ((p >>> 24) / 255f) : 1f;
				data[4 * i] = a;
				data[4 * i + 1] = ((p >> 16) & 0xff) * a;
				data[4 * i + 2] = ((p >> 8) & 0xff) * a;
				data[4 * i + 3] = (p & 0xff) * a;
			}
			// The first pass yields width x sh and the second pass runs on that, so it must be
			// given the new width as its w.
			float[] horizontal = resample(data, sw, sh, width, true);
			float[] result = resample(horizontal, width, sh, height, false);
			int[] out = new int[width * height];
			for (int i = 0; i < out.length; i++) {
				// Kernels with negative lobes can push sums out of range, so alpha is clamped.
				// Where alpha is 0 the divisor becomes 1, so the colours stay near 0 instead of
				// dividing by zero.
				float a = Math.max(0f, Math.min(1f, result[4 * i]));
				float div = a > 0 ? a : 1;
				out[i] = (Math.round(a * 255) << 24)
						| (clamp(result[4 * i + 1] / div) << 16)
						| (clamp(result[4 * i + 2] / div) << 8)
						| clamp(result[4 * i + 3] / div);
			}
			BufferedImage dest = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			dest.setRGB(0, 0, width, height, out, 0, width);
			return dest;
		}
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	/**
	 * An image that is already INT_RGB or INT_ARGB is returned as it is. Anything else is drawn
	 * into a new buffer, which is opaque only for a BufferedImage known to be opaque.
	 */
	private static BufferedImage toIntImage(Image image) {
		if (image instanceof BufferedImage) {
			int t = ((BufferedImage) image).getType();
			if (t == BufferedImage.TYPE_INT_RGB || t == BufferedImage.TYPE_INT_ARGB) {
				return (BufferedImage) image;
			}
		}
		boolean opaque = image instanceof BufferedImage && ((BufferedImage) image).getTransparency() == Transparency.OPAQUE;
		BufferedImage buf = new BufferedImage(image.getWidth(null), image.getHeight(null),
				opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buf.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return buf;
	}

	/**
	 * Resamples the rows (horizontal) or the columns of a w x h image of 4 channels to the new
	 * length along that direction.
	 */
	private float[] resample(float[] in, int w, int h, int newLength, boolean horizontal) {
		int oldLength = horizontal ? w : h;
		double scale = (double) newLength / oldLength;
		// When shrinking, fscale is below 1, so the support grows and kernel distances shrink.
		// Example: 400 to 100 gives scale 0.25, and TRIANGLE then reaches 4 source pixels each
		// side.
		double fscale = Math.min(1, scale);
		double support = type.support / fscale;
		int[][] indices = new int[newLength][];
		float[][] weights = new float[newLength][];
		for (int i = 0; i < newLength; i++) {
			// Maps the output pixel centre to source coordinates: for i = 0 at scale 0.25, (0.5 /
			// 0.25) - 0.5 = 1.5.
			double center = (i + 0.5) / scale - 0.5;
			// Continuing the example: left = floor(1.5 - 4) = -3 and right = ceil(5.5) = 6, so
			// there are 10 taps.
			int left = (int) Math.floor(center - support);
			int right = (int) Math.ceil(center + support);
			int n = right - left + 1;
			indices[i] = new int[n];
			weights[i] = new float[n];
			double sum = 0;
			for (int j = 0; j < n; j++) {
				int k = left + j;
				double wgt = type.apply((k - center) * fscale);
				// Taps past either edge reuse the edge pixel.
				indices[i][j] = Math.max(0, Math.min(oldLength - 1, k));
				weights[i][j] = (float) wgt;
				sum += wgt;
			}
			// Normalising makes the weights sum to 1, so a flat colour stays flat; a zero sum is
			// left unscaled.
			if (sum != 0) {
				for (int j = 0; j < n; j++) {
					weights[i][j] /= sum;
				}
			}
		}
		int nw = horizontal ? newLength : w, nh = horizontal ? h : newLength;
		float[] out = new float[nw * nh * 4];
		int lines = horizontal ? h : w;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < newLength; i++) {
				float a = 0, r = 0, g = 0, b = 0;
				int[] idx = indices[i];
				float[] wt = weights[i];
				for (int j = 0; j < idx.length; j++) {
					// Both input layouts are row-major with stride w.
					int p = 4 * (horizontal ? line * w + idx[j] : idx[j] * w + line);
					float f = wt[j];
					a += in[p] * f;
					r += in[p + 1] * f;
					g += in[p + 2] * f;
					b += in[p + 3] * f;
				}
				// The output is row-major with stride nw, the width after this pass.
				int q = 4 * (horizontal ? line * nw + i : i * nw + line);
				out[q] = a;
				out[q + 1] = r;
				out[q + 2] = g;
				out[q + 3] = b;
			}
		}
		return out;
	}
}
