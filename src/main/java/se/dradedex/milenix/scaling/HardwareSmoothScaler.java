/*
 * Scales a BufferedImage with bilinear interpolation, the same call BetterMediumScaler makes,
 * timed by a profiler sample.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.milenix.util.Profiler;

import se.dradedex.util.GraphicsUtilities;

class HardwareSmoothScaler extends ImageScaler 
{

    public HardwareSmoothScaler() {
    }


    @Override
    public BufferedImage scale( Image image, int w, int h )
    {
        // The try-with-resources closes the sample even if scaling throws.
        try (Profiler.Sample _s = Profiler.profile()) {
            return GraphicsUtilities.getFasterScaledInstance((BufferedImage) image, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
        }
    }
}
