package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by filters that change the size of the image they are given, so the final size of
 * an image can be known before it is rendered.
 */
public interface ModifiesSize {

    /**
     * Returns the size the filter's output has for an input of the given size. vars holds the
     * filter variables (such as "scale") and may be null.
     */
    Dimension getModifiedSize(Dimension size, Map vars);
}
