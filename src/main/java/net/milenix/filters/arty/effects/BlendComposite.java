/*
 * Blends pixels drawn through a Graphics2D with the pixels already there. getInstance clamps the
 * opacity to 0..1, and createContext gives each drawing operation a Context. Its compose method
 * reads the overlapping rows of source and destination as non-premultiplied ARGB ints, mixes each
 * pixel with blend, and writes the row back. Rows of packed int RGB images are moved whole; any
 * other colour model goes pixel by pixel through its getRGB and getDataElements.
 */
package net.milenix.filters.arty.effects;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Composite that blends what is drawn (the blend layer) with what is already there (the base)
 * using a blending mode of image editors, at a given opacity.
 */
public final class BlendComposite implements Composite {

	public enum BlendingMode {
		/**
		 * Darkens dark areas and lightens light areas of the base by the blend layer; a middle grey
		 * blend layer leaves the base unchanged.
		 */
		OVERLAY
	}

	private final BlendingMode mode;
	private final float alpha;

	private BlendComposite(BlendingMode mode, float alpha) {
		this.mode = mode;
		// Opacity outside 0..1 is clamped, so 1.5 acts as 1 and -0.2 as 0.
		this.alpha = Math.max(0f, Math.min(1f, alpha));
	}

	public static BlendComposite getInstance(BlendingMode mode, float alpha) {
		return new BlendComposite(mode, alpha);
	}

	@Override
	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		return new Context(srcColorModel, dstColorModel);
	}

	/**
	 * Integer overlay of one channel. Base 64 with blend 200 gives 2*64*200/255 = 100, and base
	 * 200 with blend 100 gives 255 - 2*55*155/255 = 189. A blend of 128 returns about the base: 64
	 * stays 64 and 200 becomes 201.
	 */
	static int overlay(int base, int blend) {
		return base < 128 ? 2 * base * blend / 255 : 255 - 2 * (255 - base) * (255 - blend) / 255;
	}

	private final class Context implements CompositeContext {
		private final ColorModel srcCM;
		private final ColorModel dstCM;

		Context(ColorModel srcCM, ColorModel dstCM) {
			this.srcCM = srcCM;
			this.dstCM = dstCM;
		}

		@Override
		public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
			// Only the area that both rasters cover is blended.
			int w = Math.min(src.getWidth(), dstIn.getWidth());
			int h = Math.min(src.getHeight(), dstIn.getHeight());
			boolean packed = isPackedRGB(srcCM) && isPackedRGB(dstCM);
			int[] srcRow = new int[w];
			int[] dstRow = new int[w];
			for (int y = 0; y < h; y++) {
				if (packed) {
					src.getDataElements(0, y, w, 1, srcRow);
					dstIn.getDataElements(0, y, w, 1, dstRow);
					// Packed ints of a model without alpha carry 0 in the top byte. Unless that
					// byte is forced to 255, the source would count as fully transparent and blend
					// would change nothing.
					if (!srcCM.hasAlpha()) {
						opaque(srcRow);
					}
					if (!dstCM.hasAlpha()) {
						opaque(dstRow);
					}
				} else {
					for (int x = 0; x < w; x++) {
						srcRow[x] = srcCM.getRGB(src.getDataElements(x, y, null));
						dstRow[x] = dstCM.getRGB(dstIn.getDataElements(x, y, null));
					}
				}
				for (int x = 0; x < w; x++) {
					dstRow[x] = blend(srcRow[x], dstRow[x]);
				}
				if (packed) {
					dstOut.setDataElements(0, y, w, 1, dstRow);
				} else {
					for (int x = 0; x < w; x++) {
						dstOut.setDataElements(x, y, dstCM.getDataElements(dstRow[x], null));
					}
				}
			}
		}

		private int blend(int s, int d) {
			int sa = s >>> 24;
			int da = d >>> 24;
			// The blend layer's own alpha weakens its effect like the composite's opacity does.
			float a = alpha * sa / 255f;
			int r = mix((d >> 16) & 0xff, apply((d >> 16) & 0xff, (s >> 16) & 0xff), a);
			int g = mix((d >> 8) & 0xff, apply((d >> 8) & 0xff, (s >> 8) & 0xff), a);
			int b = mix(d & 0xff, apply(d & 0xff, s & 0xff), a);
			// Output alpha moves toward the usual over coverage sa + da - sa*da/255 by the same
			// weight a as the colour channels.
			int outA = mix(da, Math.min(255, sa + da - sa * da / 255), a);
			return (outA << 24) | (r << 16) | (g << 8) | b;
		}

		private int apply(int base, int blend) {
			switch (mode) {
				case OVERLAY:
				default:
					return overlay(base, blend);
			}
		}

		/**
		 * Linear step from from toward to: a = 0 keeps from, a = 1 gives to, and a = 0.5 gives the
		 * rounded midpoint.
		 */
		private int mix(int from, int to, float a) {
			return Math.round(from + (to - from) * a);
		}

		@Override
		public void dispose() {
		}
	}

	private static void opaque(int[] row) {
		for (int i = 0; i < row.length; i++) {
			row[i] |= 0xff000000;
		}
	}

	/**
	 * True only for int-backed, non-premultiplied 0xAARRGGBB layouts, whose data elements can be
	 * read and written as ARGB ints directly.
	 */
	private static boolean isPackedRGB(ColorModel cm) {
		if (!(cm instanceof DirectColorModel) || cm.getTransferType() != java.awt.image.DataBuffer.TYPE_INT) {
			return false;
		}
		DirectColorModel dcm = (DirectColorModel) cm;
		return dcm.getRedMask() == 0x00ff0000 && dcm.getGreenMask() == 0x0000ff00 && dcm.getBlueMask() == 0x000000ff
				&& (!dcm.hasAlpha() || dcm.getAlphaMask() == 0xff000000) && !dcm.isAlphaPremultiplied();
	}
}
