// Stands in for com.idrsolutions.image.JDeliImage (JDeli, commercial, not on Maven Central): plain stand-in.
package com.idrsolutions.image;

/**
 * Holds the name the program gives itself to JDeli. Without JDeli nothing reads it.
 */
public class JDeliImage {

    public static String version = "";

    private JDeliImage() {
    }
}
