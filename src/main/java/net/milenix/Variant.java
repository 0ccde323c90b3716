/*
 * Holds the output scale and encoding for extra gallery renditions, with TYPICAL (scale 1, no
 * format) standing for the base rendition. The constructor goes through the setters, so every
 * instance, including deserialized ones, passes the 0.25 to 4 scale check. File names come from
 * getFilename, which scales a typical dimension, fits the original size against it and appends the
 * width and extension. Lists are read back from a JSON array by deserialize, and each variant
 * writes itself with toJson.
 */
package net.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;

/** A possible image format supported by the gallery.
 *
 * Each Variant is a plain object specifying a scale and file encoding.
 * For example: 0.5, jpg
 */
public class Variant implements Serializable, Comparable, Jsonable {

    /** Represents what in the code are called the "typical" raw, unique renditions. */
    public static final Variant TYPICAL = new Variant(1, null);

    private float scale;
    private OutputFormat format;

    public Variant(float scale, OutputFormat format) {
        setScale(scale);
        setFormat(format);
    }

    // Getters and setters

    public float getScale() {
        return scale;
    }

    public final void setScale(float scale) {
        // Out-of-range scales throw IllegalArgumentException with a localized message, so a bad
        // stored value stops deserialize rather than being clamped.
        if (scale < 0.25 || scale > 4)
            throw new IllegalArgumentException(Msg.get("ui.invalidScale", scale, 0.25, 4));
        this.scale = scale;
    }

    public OutputFormat getFormat() {
        return format;
    }

    public final void setFormat(OutputFormat format) {
        this.format = format;
    }

    // Misc.

    public Dimension getScaledDimension(Dimension dim) {
        // The casts truncate toward zero: scale 0.5 on 1001x667 yields 500x333.
        return new Dimension((int)(dim.width * scale), (int)(dim.height * scale));
    }

    public String getFilename(AlbumObject ao, Dimension typicalDim) throws IOException {
        String baseName = IO.baseName(ao.getFile());
        Dimension origSize = ao.getSize();
        // The width in the name comes from fitWithinBounds applied to the original size and the
        // scaled typical dimension; e.g. baseName "IMG", width 800 and JPEG yield "IMG-800w.jpg".
        Dimension scaledSize = GraphicsUtilities.fitWithinBounds(
            origSize.width, origSize.height, getScaledDimension(typicalDim));
        return baseName + "-" + scaledSize.width + "w" + "." + format.getExtension();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + Float.floatToIntBits(this.scale);
        hash = 67 * hash + Objects.hashCode(this.format);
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
        final Variant other = (Variant) obj;
        if (this.scale != other.scale) {
            return false;
        }
        if (this.format != other.format) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Object o) {
        // Descending by scale, compared to three decimal places.
        Variant other = (Variant)o;
        // Larger scales sort first, and differences under 0.001 truncate to 0 and count as equal;
        // e.g. this 2.0 against other 1.0 gives 1000 - 2000 = -1000, so the 2.0 variant comes
        // first.
        return (int)(1000*other.scale - 1000*scale);
    }

    @Override
    public String toString() {
        return "Variant{" + "scale=" + scale + ", format=" + format + '}';
    }

    // Serialization, aka "backing store"

    @Override
    public String toJson() {
        // Writes the enum constant name, not the display name, so deserialize can rebuild it with
        // valueOf.
        return "{\"scale\":" + scale + ",\"format\":\"" + format.name() + "\"}";
    }

    @Override
    public void toJson(Writer writable) throws IOException {
        writable.write(toJson());
    }

    public static List<Variant> deserialize(String json) {
        ArrayList<Variant> list = new ArrayList<>();
        JsonArray jsonArray = Jsoner.deserialize(json, new JsonArray());
        for (Object o: jsonArray) {
            JsonObject jo = (JsonObject) o;
            // Missing keys default to scale 1 and JPEG; an unknown format name makes valueOf throw
            // IllegalArgumentException.
            list.add(new Variant(
                jo.getFloatOrDefault(Jsoner.mintJsonKey("scale", 1f)),
                OutputFormat.valueOf(jo.getStringOrDefault(Jsoner.mintJsonKey("format", "JPEG")))));
        }
        return list;
    }
}
