/*
 * Scales any Image through AWT's smooth getScaledInstance, then copies the result into a new
 * BufferedImage via createBufferedImage.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.image.BufferedImage;

import net.milenix.util.Profiler;

class SmoothScaler extends ImageScaler 
{
    @Override
    public BufferedImage scale( Image image, int w, int h )
    {
        try (Profiler.Sample _s = Profiler.profile()) {
            Image scaledInstance = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
            BufferedImage scaled = createBufferedImage( scaledInstance, w, h );
            // Releases the source image's resources once the scaled copy exists.
            image.flush();
            
            return scaled;
        }
    }
}
