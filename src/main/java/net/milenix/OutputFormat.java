/*
 * Enumerates the image encodings a rendition can be written in, each pairing a display name, a
 * primary file extension, every extension it recognizes and a MIME type.
 */
package net.milenix;

import java.util.Set;

public enum OutputFormat {
    WEBP("WebP", "webp", "image/webp"),
    JPEG("JPEG", "jpg", Set.of("jpg", "jpeg"), "image/jpeg");


    private final String displayName;
    private final String extension;
    private final Set<String> allExtensions;
    private final String mimeType;

    OutputFormat(String displayName, String extension, Set<String> allExtensions, String mimeType) {
        this.displayName = displayName;
        this.extension = extension;
        this.allExtensions = allExtensions;
        this.mimeType = mimeType;
    }

    OutputFormat(String displayName, String extension, String mimeType) {
        // Formats with one extension get a set holding just the primary one, e.g. WEBP gets
        // {"webp"}.
        this(displayName, extension, Set.of(extension), mimeType);
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getExtension() {
        return extension;
    }

    public Set<String> getAllExtensions() {
        return allExtensions;
    }

    public String getMimeType() {
        return mimeType;
    }

}
