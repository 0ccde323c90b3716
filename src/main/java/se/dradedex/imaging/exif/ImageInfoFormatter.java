/*
 * Turns raw Exif tag values into display values, choosing a per-tag formatter from a map filled in
 * the constructor and falling back to the raw value, or the first element of an array, for tags
 * without one. The entry points take a tag number and either a directory, the deprecated stored
 * Metadata, or an already fetched value, and all funnel into format(directory, data, tag). Dates
 * are parsed against a shared list of patterns and wrapped with the instance's chosen DateFormat,
 * and the 35mm equivalent focal length is computed from a camera multiplier when one is known.
 */
package se.dradedex.imaging.exif;

import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import se.dradedex.milenix.Cameras;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.SafeSimpleDateFormat;

/**
 * Format Exif tags with applications in mind.
 *
 */
public class ImageInfoFormatter implements Serializable {

    /**
     * Works for any Number, including Rational: a subject distance of 7/2 prints as "3.5m".
     */
    protected static TagFormatter meterFormatter = (exif, data) -> {
            Number distance = (Number)data;
            return distance.floatValue() + "m";
    };

    /**
     * Rounds to whole millimetres, so a focal length of 35/2 (17.5) prints as "18mm".
     */
    protected static TagFormatter millimeterFormatter = (exif, data) -> {
            Number distance =(Number)data;
            return Math.round(distance.floatValue()) + "mm";
    };

    /**
     * Returns a Float rather than a String: a String value is parsed, an array contributes only
     * its first Rational, and anything else is cast to Rational.
     */
    protected static TagFormatter floatFormatter = (exif, data) -> {
            if (data instanceof String) {
                return Float.parseFloat((String)data);
            }
            Rational r;
            if (data instanceof Rational[]) {
                Rational[] rarr = (Rational[])data;
                r = rarr[0];
            }
            else {
                r = (Rational)data;
            }
            return r.floatValue();
    };

    protected static TagFormatter commentFormatter = (exif, data) -> {
            return "" + String.valueOf(data);
    };

    /**
     * Plain numbers pass through with an "s" suffix; Rationals are reduced so short exposures read
     * as 1/N.
     */
    protected static TagFormatter secondFormatter = (exif, data) -> {
            if (data instanceof Rational == false &&
                data instanceof Number) {
                // Unknown format
                return String.valueOf(data) + "s";
            }
            Rational time = (Rational)data;

            Rational normalisedTime;
            // Reduces to 1/N by integer division, dropping the remainder: 10/3000 becomes 1/300
            // and 3/1000 becomes 1/333. A zero numerator makes the division throw, which format
            // turns into "N/A".
            if (time.getNumerator() < time.getDenominator()) {
                normalisedTime = new Rational(1, time.getDenominator() / time.getNumerator());
            }
            else {
                normalisedTime = new Rational(time.getNumerator()/time.getDenominator(), 1);
            }

            // Only times below 0.3s use the reduced fraction; 1/250 prints from the fraction,
            // while 5/10 prints as "0.5s" from the float value.
            if (time.floatValue() < 0.3f) {
                return normalisedTime.toString()
                    + "s";
            } else {
                return time.floatValue() + "s";
            }
    };

    private Metadata metadata;

    /**
     * Maps an Integer tag number to its TagFormatter, one entry per tag; a later put for the same
     * tag replaces the earlier one.
     */
    private HashMap ruleMap = new HashMap();
    /**
     * Read each time a date is formatted rather than captured, so setDateFormat affects all later
     * calls.
     */
    private DateFormat dateFormat;

    /**
     * An instance field rather than static because it reads this instance's dateFormat; a string
     * no pattern parses is returned unchanged.
     */
    protected TagFormatter dateFormatter = new TagFormatter() {
        @Override
        public Object format(ExifSubIFDDirectory exif, Object data) {
            String dateString = data.toString();
            Date d = ImageInfoFormatter.parseExifDate(dateString);
            if (d != null) {
                return new FormattedDate(d, dateFormat);
            }
            return dateString;
        }
    };

    /* yyyy := Year
     * MM := Month in year
     * dd := Day in month
     * HH := Hour in day, 0-23 (k is 1-24, h is 1-12 + AM/PM)
     * mm := Minute in hour
     * ss := Second in minute
     * Z := Time-Zone
     */
    private static DateFormat dateFormats[];
    static {
        // Tried in order and the first that parses wins, so the order decides which reading a
        // string gets; the forms with a time come before the date-only ones.
        String[] patterns = new String[] {
            "yyyy:MM:dd HH:mm:ss",
            "yyyy:MM:dd HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yy HH:mm:ss",
            "dd-MM-yyyy",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy",
            "dd.MM.yyyy",
            "dd.MM.yy HH:mm",
            "yyyyMMdd HHmmss",
            "yyyyMMdd HHmm",
            "MM/dd/yy hh:mm a",
            "HH:mm:ss dd.MM.yyyy",
            "yyyy:MM:dd",
            "yyyy-MM-dd",
            "dd.MM.yy",
            "yyyyMMdd",
            "MM/dd/yy"
        };
        dateFormats = new DateFormat[patterns.length];
        for (int i=0; i < patterns.length; i++) {
            dateFormats[i] = new SafeSimpleDateFormat(patterns[i]);
        }
    }

    public ImageInfoFormatter() {
        this(null);
    }

    public ImageInfoFormatter(Metadata info) {
        this.metadata = info;

        // Registers the default formatters; callers can replace any of them through put after
        // construction.
        put(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, dateFormatter);
        put(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED, dateFormatter);
        put(ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE, meterFormatter);
        put(ExifSubIFDDirectory.TAG_MAX_APERTURE, floatFormatter);
        put(ExifSubIFDDirectory.TAG_APERTURE, floatFormatter);
        put(ExifSubIFDDirectory.TAG_EXPOSURE_TIME, secondFormatter);
        put(ExifSubIFDDirectory.TAG_SHUTTER_SPEED, floatFormatter);
        put(ExifSubIFDDirectory.TAG_FOCAL_LENGTH, millimeterFormatter);
        put(ExifSubIFDDirectory.TAG_FNUMBER, floatFormatter);
        put(ExifSubIFDDirectory.TAG_USER_COMMENT, commentFormatter);

        put(ExifSubIFDDirectory.TAG_METERING_MODE, (exif, data) -> {
            switch ((Integer)data) {
                // 0 Unknown
                // 2 CenterWeightedAverage
                case 2: return "Center-weighted averaging";
                // 3 Spot
                case 3: return "Spot";
                // 5 Evaluative
                case 5: return "Evaluative";
                // Unlisted codes, including 0, fall back to the number as text.
                default: return data.toString();
            }
        });
        put(ExifSubIFDDirectory.TAG_SENSING_METHOD, (exif, data) -> {
            switch (((Number)data).intValue()) {
            case 0: return "Undefined";
            case 1: return "MonochromeArea";
            case 2: return "OneChipColorArea";
            case 3: return "TwoChipColorArea";
            case 4: return "ThreeChipColorArea";
            case 5: return "ColorSequentialArea";
            case 6: return "MonochromeLinear";
            case 7: return "ColorSequentialLinear";
            default: return data.toString();
        }
        });

        put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_X_RESOLUTION, floatFormatter);
        put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_Y_RESOLUTION, floatFormatter);
        put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_RESOLUTION_UNIT, (exif, data) -> {
            switch ((Integer)data) {
                case 1: return "None";
                case 2: return "Inch";
                case 3: return "Centimeter";
                case 4: return "Millimeter";
                case 5: return "Micrometer";
                default: return data.toString();
            }
        });

    }

    public void setDateFormat(DateFormat df) {
        this.dateFormat = df;
    }

    public DateFormat getDateFormat() {
        return this.dateFormat;
    }

    @Deprecated
    public void setMetadata(Metadata info) {
        this.metadata = info;
    }

    /**
     * Synchronized because every call shares the static dateFormats parsers. Returns null when no
     * pattern matches.
     */
    public static synchronized Date parseExifDate(String exifDate) {
        for (DateFormat parser : dateFormats) {
            try {
                Date d = parser.parse(exifDate);
                // The first successful parse decides: a date earlier than this bound gives null
                // straight away instead of trying the later patterns.
                if (d.getTime() >= -60000000000000L) {
                    return d;
                }
                else {
                    return null;
                }
            }
            catch (ParseException e) {
            }
        }
        return null;
    }

    /**
     * Boxes the tag the same way format does, so both use the same key.
     */
    public void put(int tagType, TagFormatter tf) {
        ruleMap.put(Integer.valueOf(tagType), tf);
    }

    @Deprecated
    public Object format(Object data, int tagType) throws MetadataException {
        // Needs a Metadata given to the constructor or to setMetadata.
        return format(metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class), data, tagType);
    }

    public Object format(ExifSubIFDDirectory exif, Object data, int tagType) throws MetadataException {
        try {
            // Missing values show as an empty string, except the 35mm equivalent focal length tag,
            // whose null goes on to a registered formatter or, without one, is returned as null.
            if (data == null && tagType != ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH) {
                return "";
            }
            TagFormatter tf = (TagFormatter)ruleMap.get(Integer.valueOf(tagType));
            if (tf != null) {
                return tf.format(exif, data);
            }
            // Unformatted array values are reduced to their first element.
            if (data != null && data.getClass().isArray()) {
                return Array.get(data, 0);
            }
            return data;
        }
        catch (ArithmeticException ex) {
             //Zero denominator
            return "N/A";
        }
    }

    /**
     * Prefers the focal length times the camera's multiplier, looked up by make and model; e.g.
     * 50mm with a multiplier of 1.5 gives "75mm". Without an IFD0 directory, a known multiplier or
     * a focal length, it falls back to the Exif 35mm tag, and returns null when that is not an
     * Integer.
     */
    public String format35mmEq(ExifIFD0Directory ifd0Dir, ExifSubIFDDirectory dir) throws MetadataException {
        if (ifd0Dir != null) {
            Rational distance = dir.getRational(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
            Cameras cameras = Cameras.getInstance();
            Double multiplier = cameras.getFocalLengthMultiplier(ifd0Dir.getString(ExifIFD0Directory.TAG_MAKE),
                                                                 ifd0Dir.getString(ExifIFD0Directory.TAG_MODEL));
            if (multiplier != null && distance != null) {
                double eq = distance.floatValue() * multiplier;
                return Math.round(eq) + "mm";
            }
        }
        // Try to fetch 35mm equiv tag...
        Object data = dir.getObject(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
        if (data instanceof Integer) {
            return data + "mm";
        }
        else {
            return null;
        }
    }

    @Deprecated
    public Object format(int tagType) throws MetadataException {
        return format(metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class), tagType);
    }

    /**
     * Fetches the raw value from the directory and formats it as above; an absent tag gives null
     * data and so an empty string for most tags.
     */
    public Object format(ExifSubIFDDirectory dir, int tagType) throws MetadataException {
        Object data = dir.getObject(tagType);
        return format(dir, data, tagType);
    }

    public static void main(String[] args) throws Exception {
    }
}
