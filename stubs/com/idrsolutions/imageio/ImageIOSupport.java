// Stands in for com.idrsolutions.imageio.ImageIOSupport (JDeli, commercial, not on Maven Central): plain stand-in that registers nothing.
package com.idrsolutions.imageio;

import com.idrsolutions.image.encoder.OutputFormat;

/**
 * Would register JDeli's readers and writers with ImageIO. Without JDeli there is nothing to
 * register, so these do nothing.
 */
public class ImageIOSupport {

    /** Image formats JDeli can read */
    public enum InputFormat {
        WEBP, HEIC
    }

    private ImageIOSupport() {
    }

    /**
     * Empty here; JDeli registers with ImageIO.
     */
    public static void registerReader(InputFormat format) {
    }

    public static void registerWriter(OutputFormat format) {
    }
}
