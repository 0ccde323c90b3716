/*
 * Declares serializable image filters with a name, a description and a method that filters an
 * image using a map of variables, plus the numbered stages at which rendering applies them.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Map;

public interface JAFilter extends Serializable {

    /**
     * Prescale stages run before resizing, and postscale stages run once, after the first variant
     * is scaled.
     */
    public static final int ALL_PRESCALE_STAGE = 1;
    public static final int ALL_POSTSCALE_STAGE = 2;
    public static final int CLOSEUPS_POSTSCALE_STAGE = 3;
    public static final int THUMBNAILS_PRESCALE_STAGE = 4;
    public static final int THUMBNAILS_POSTSCALE_STAGE = 5;
    public static final int FOLDERS_PRESCALE_STAGE = 6;
    public static final int FOLDERS_POSTSCALE_STAGE = 7;

    String getName();

    String getDescription();

    BufferedImage filter(BufferedImage img, Map vars);
}
