package net.milenix.metadata.exif;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import com.drew.lang.Rational;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;

/**
 * GPS descriptor that takes the altitude reference into account (below sea level gives a negative
 * altitude), and parses the coordinate strings of XMP.
 */
public class ExtendedGpsDescriptor extends GpsDescriptor {

    public ExtendedGpsDescriptor(GpsDirectory directory) {
        super(directory);
    }

    /** The altitude in metres, negative below sea level, e.g. "-12.5 metres". Null when missing. */
    @Override
    public String getGpsAltitudeDescription() {
        Rational altitude = _directory.getRational(GpsDirectory.TAG_ALTITUDE);
        if (altitude == null) {
            return null;
        }
        double metres = altitude.doubleValue();
        Integer ref = _directory.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
        if (ref != null && ref == 1) {
            metres = -metres;
        }
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(metres) + " metres";
    }

    /**
     * Parses an XMP GPS coordinate into decimal degrees: "DDD,MM.mmk" or "DDD,MM,SSk", where k is
     * N, S, E or W (S and W give a negative value), or a plain decimal number. For example
     * "33,30.0S" gives -33.5. Returns null when the text is not a coordinate.
     */
    public static Double formatDouble(String coordinate) {
        String s = coordinate.trim();
        if (s.isEmpty()) {
            return null;
        }
        double sign = 1;
        char ref = Character.toUpperCase(s.charAt(s.length() - 1));
        if (ref == 'N' || ref == 'S' || ref == 'E' || ref == 'W') {
            if (ref == 'S' || ref == 'W') {
                sign = -1;
            }
            s = s.substring(0, s.length() - 1).trim();
        }
        String[] parts = s.split(",");
        if (parts.length > 3) {
            return null;
        }
        try {
            double value = 0;
            double unit = 1;
            for (String part : parts) {
                value += Double.parseDouble(part.trim()) / unit;
                unit *= 60;
            }
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return null;
            }
            return sign * value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
