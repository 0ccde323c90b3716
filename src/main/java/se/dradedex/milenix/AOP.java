package se.dradedex.milenix;

import java.io.File;

/**
 * Short alias for {@link AlbumObjectProperties}.
 */
public class AOP extends AlbumObjectProperties {
    /**
     * Adds no behaviour; the file goes straight to the superclass.
     */
    public AOP(File aopFile) {
        super(aopFile);
    }
}
