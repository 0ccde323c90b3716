package net.milenix;

import java.awt.Dimension;
import java.util.Objects;
import java.util.regex.Pattern;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.IO;

/** Describes a size + encoding for an image to be included in the published gallery.
 *
 * We declare two Rendition instances to be equal if they have equal names and sizes, even
 * if the underlying AlbumObjects are different.
 *
 */
public class Rendition {

    private final String name;
    private final Dimension size;
    private final OutputFormat format;
    private final Variant variant;
    private static final Pattern variantDashPattern = Pattern.compile("-\\d+w\\..+");

    public Rendition(AlbumObject ao, Dimension size, OutputFormat format, Variant variant) {

        // Typical renditions keep the engine's target name, so their names never need the width
        // suffix.
        if (variant == Variant.TYPICAL)
            name = ao.getEngine().getTargetName(ao.getFile());
        else {
            // Variant names are the base name plus "-<width>w.<ext>", for example
            // "beach-640w.webp"; folders keep their full name because it has no extension to
            // strip.
            name = (ao.isFolder()?ao.getName():IO.baseName(ao.getName())) + "-" + size.width + "w." + variant.getFormat().getExtension();
        }

        this.size = size;
        this.format = format;
        this.variant = variant;
    }

    // Getters

    public String getName() {
        return name;
    }

    public String getEncodedName() {
        return IO.urlEncode(name);
    }

    public int getWidth() {
        return size.width;
    }

    public int getHeight() {
        return size.height;
    }

    public Dimension getSize() {
        return size;
    }

    public OutputFormat getFormat() {
        return format;
    }

    public Variant getVariant() {
        return variant;
    }

    // Other

    @Override
    public String toString() {
        return getName() + " (" + size.width + "x" + size.height + ")";
    }

    /**
     * Only name and size take part, matching equals; format and variant are ignored, so two
     * renditions with the same name and size count as one in a set.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + Objects.hashCode(this.name);
        hash = 67 * hash + Objects.hashCode(this.size);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Rendition other = (Rendition) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.size, other.size)) {
            return false;
        }
        return true;
    }


    // Static helper methods for profiling Rendition names

    /** Check whether the given name is for a base rendition, with naming based on original filename,
     * as opposed to it being a variant.
     *
     * @param fileName a rendition name.
     * @return true if the given name is a typical rendition
     */
    public static boolean isTypical(String fileName) {
        return variantDashIndex(fileName) == -1;
    }

    /**
     * For a variant name, returns the text before the width suffix ("beach-640w.jpg" gives
     * "beach"); otherwise the name with its extension removed.
     */
    public static String nameRoot(String fileName) {
        int di = variantDashIndex(fileName);
        return di != -1 ? fileName.substring(0, di) : IO.baseName(fileName);
    }

    /**
     * Returns the index of the last dash only when it begins a "-<digits>w.<ext>" tail, otherwise
     * -1. "beach-640w.jpg" gives 5; "my-beach.jpg" gives -1 because "-beach.jpg" does not match.
     */
    private static int variantDashIndex(String fileName) {
        int di = fileName.lastIndexOf('-');
        if (di != -1)
            return variantDashPattern.matcher(fileName.substring(di)).matches() ? di : -1;
        else
            return di;
    }

}
