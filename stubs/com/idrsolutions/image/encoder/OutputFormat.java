// Stands in for com.idrsolutions.image.encoder.OutputFormat (JDeli, commercial, not on Maven Central): plain stand-in.
package com.idrsolutions.image.encoder;

/**
 * Image formats JDeli can write.
 */
public enum OutputFormat {
    /**
     * Only WEBP here; JDeli lists more formats.
     */
    WEBP
}
