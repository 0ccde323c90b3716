package se.dradedex.milenix;

import java.io.Serializable;
import java.util.Locale;

/**
 * A point or length in time of a video or audio clip, held in milliseconds. An int is taken as
 * seconds and a long as milliseconds. The text form is ffmpeg's "HH:MM:SS.mmm".
 */
public class TimeCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private long millis;

    /** Whole seconds. */
    public TimeCode(int secs) {
        // The long multiplier keeps large second counts from overflowing int.
        this.millis = secs * 1000L;
    }

    public TimeCode(double secs) {
        // Rounds to the nearest millisecond, so 2.75 s becomes 2750 ms.
        this.millis = Math.round(secs * 1000);
    }

    public TimeCode(long millis) {
        this.millis = millis;
    }

    /**
     * Parses "[[HH:]MM:]SS[.fraction]", ignoring surrounding blanks and anything after a comma
     * (as in ffmpeg's "Duration: 00:01:23.45, start: ..." line).
     * @throws IllegalArgumentException when the text is not a time code
     */
    public TimeCode(String s) {
        String t = s.trim();
        int comma = t.indexOf(',');
        if (comma >= 0) {
            t = t.substring(0, comma).trim();
        }
        String[] parts = t.split(":");
        // Blank input and more than three parts are rejected. A trailing colon gives an empty last
        // part that split drops, so "5:" reads as 5 s.
        if (t.isEmpty() || parts.length > 3) {
            throw new IllegalArgumentException("Not a time code: " + s);
        }
        try {
            double secs = 0;
            for (int i = 0; i < parts.length; i++) {
                double v = Double.parseDouble(parts[i]);
                if (v < 0 || (i < parts.length - 1 && v != Math.floor(v))) {
                    throw new IllegalArgumentException("Not a time code: " + s);
                }
                // Each earlier part is scaled by 60. For example, "01:02:03.5" gives
                // (1*60+2)*60+3.5 = 3723.5 s, or 3723500 ms. Only the last part may have a
                // fraction, and no part may be negative.
                secs = secs * 60 + v;
            }
            this.millis = Math.round(secs * 1000);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a time code: " + s, ex);
        }
    }

    public long asMillis() {
        return millis;
    }

    public double getSecs() {
        return millis / 1000.0;
    }

    public void setSecs(double secs) {
        this.millis = Math.round(secs * 1000);
    }

    /** "H:MM:SS", or "M:SS" when shorter than an hour; fractions of a second are dropped. */
    public String toShortString() {
        long total = millis / 1000;
        long h = total / 3600, m = (total / 60) % 60, sec = total % 60;
        // For example, 3723500 ms gives "1:02:03" and 83450 ms gives "1:23".
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** "HH:MM:SS.mmm" as ffmpeg takes it for -ss and -t. */
    @Override
    public String toString() {
        // 3723500 ms gives "01:02:03.500". Hours are not wrapped at 24, and Locale.ROOT keeps the
        // digits ASCII.
        long h = millis / 3600000, m = (millis / 60000) % 60, sec = (millis / 1000) % 60, ms = millis % 1000;
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", h, m, sec, ms);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the millisecond value.
        return o instanceof TimeCode && ((TimeCode) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
