package se.dradedex.util;

import java.text.DecimalFormat;

import se.dradedex.milenix.Msg;

/**
 * A utility class for dealing with data sizes. It formats data sizes (in bytes) to TB, GB, MB, kB or bytes.
 * It also returns the data size as separate values, as apposed to just a formatted String.
 *
 */
public class DataSizeFormatter {
    /**
     * Binary multiples are used, so 1 kB is 1024 bytes.
     */
    private static final long K = 1024L;
    private static final long M = 1024L * 1024L;
    private static final long G = 1024L * M;
    private static final long T = 1024L * G;

    /**
     * The declaration order, largest first, is what lets formatBytes pick the largest unit not
     * exceeding the value.
     */
    public enum Unit {
        TB(T),
        GB(G),
        MB(M),
        KB(K),
        B(1L);

        private final long divider;
        private final String translatedUnit;

        Unit(long divider) {
            this.divider = divider;
            // Looked up once when the enum is initialised, so the translation reflects the
            // language at that time.
            this.translatedUnit = Msg.get("unit." + this.name());
        }

        public long getDivider() {
            return divider;
        }

        @Override
        public String toString() {
            return translatedUnit;
        }
    }

    private static final DecimalFormat fmt = new DecimalFormat("#,##0.0");
    private static final DecimalFormat fmt2Dec = new DecimalFormat("#,##0.00");
    private static final DecimalFormat thousands = new DecimalFormat("###,###,###,###");
    
    /**
     * Formats the data size. The result on the form ###.# [unit] is returned
     * (two decimals for GB and above).
     *
     * @param value data size in bytes
     * @return The formatted data size as a {@link DataSize} object
     * @throws IllegalArgumentException If value &lt; 0
     */
    public static DataSize formatBytes(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("Invalid size: " + value);
        }

        // For example, 1536 returns 1.5 in KB. A value of 0 matches no unit and falls through to
        // "0.0" bytes.
        for (Unit u : Unit.values()) {
            long divider = u.divider;
            if (value >= divider) {
                return format(value, u);
            }
        }

        return format(value, Unit.B);
    }

    public static String formatXofY(String textKey, long current, long total) {
        DataSize c = formatBytes(current);
        DataSize t = formatBytes(total);
        // When both values share a unit, only current's number is passed, which gives text like
        // "1.5 of 3.0 MB".
        return Msg.get(textKey, c.unit == t.unit ? c.value : c, t);
    }

    public static String groupByThousands(long value) {
        return thousands.format(value);
    }

    private static DataSize format(long value, Unit unit) {
        long divider = unit.divider;
        double result = (double) value / divider;

        // GB and TB get two decimals. For example, 1610612736 becomes "1.50" GB.
        DecimalFormat formatter = divider >= G ? fmt2Dec : fmt;
        return new DataSize(formatter.format(result), unit);
    }

    /**
     * A very simple representation of a data size. Consists of a formatted value and a unit.
     */
    public static class DataSize {
        public final String value;
        public final Unit unit;

        public DataSize(String value, Unit unit) {
            this.value = value;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return value + " " + unit;
        }
    }
}
