/*
 * Scales a BufferedImage to a given size using nearest-neighbour interpolation, timed by a
 * profiler sample.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.milenix.util.Profiler;

import se.dradedex.util.GraphicsUtilities;

class FastScaler extends ImageScaler {

	@Override
	public BufferedImage scale(Image image, int w, int h) {
		try (Profiler.Sample _s = Profiler.profile()) {
			// Nearest-neighbour takes the closest source pixel, so no pixels are blended.
			return GraphicsUtilities.getFasterScaledInstance((BufferedImage) image, w, h, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, true);
		}
	}

}
