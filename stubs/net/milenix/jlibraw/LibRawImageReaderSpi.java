// Stands in for net.milenix.jlibraw.LibRawImageReaderSpi (LibRaw camera RAW reader, not on Maven Central): reads nothing, supports no type.
package net.milenix.jlibraw;

/**
 * Tells which file types the camera RAW reader handles. Without the LibRaw reader no RAW file is
 * read, so no type is supported.
 */
public class LibRawImageReaderSpi {

    private LibRawImageReaderSpi() {
    }

    /**
     * Whether files with the extension (without dot) are read as camera RAW; always false here.
     */
    public static boolean isFormatSupported(String extension) {
        return false;
    }
}
