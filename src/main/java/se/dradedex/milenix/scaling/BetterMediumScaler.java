/*
 * Scales a BufferedImage to a given size using bilinear interpolation, timed by a profiler sample.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.milenix.util.Profiler;

import se.dradedex.util.GraphicsUtilities;

class BetterMediumScaler extends ImageScaler {

	@Override
	public BufferedImage scale(Image image, int w, int h) {
		try (Profiler.Sample _s = Profiler.profile()) {
			// Any Image that is not a BufferedImage fails this cast.
			return GraphicsUtilities.getFasterScaledInstance((BufferedImage) image, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		}
	}

}
