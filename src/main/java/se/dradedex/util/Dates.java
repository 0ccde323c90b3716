package se.dradedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * Utility API to help with date presentation and manipulation.
 */
public class Dates {

    /**
     * Static helpers only.
     */
    private Dates() {
    }

    /**
     * Get current  date and time.
     * @return a Date object.
     */
    public static Date now() {
        return new Date();
    }


    /**
     * Format a Date to the default date format for the locale.
     * @param date The date to format.
     * @return A string representation of the date.
     */
    public static String format(Date date) {
        return format(date, null);
    }

    /**
     * Format given epoch to the default date format for the locale.
     * @param date The date as epoch (milliseconds).
     * @return A string representation of the date.
     */
    public static String format(long date) {
        return format(new Date(date), null);
    }

    /**
     * Format given date string to the default date format for the locale.
     * @param dateString The date represented as a string.
     * @return A string representation of the date.
     */
    public static String format(String dateString) {
        return format(dateString, null);
    }

    /**
     * Format a Date to a specified format using the default locale.
     * Pass "" or null to use the default format for this locale.
     * @param date The date to format.
     * @param pattern The specific date pattern to use. For available pattern formats please see the handbook at
     * <a href="http://java.sun.com/j2se/1.4/docs/api/java/text/SimpleDateFormat.html">java.text.SimpleDateFormat</a>
     * @return A string representation of the date.
     */
    public static String format(Date date, String pattern) {
        SimpleDateFormat df;
        // A null or empty pattern uses SimpleDateFormat's default pattern for the default locale.
        if ( pattern!=null && pattern.length()>0 )
            df = new SimpleDateFormat(pattern);
        else {
            df = new SimpleDateFormat();
        }
        return df.format(date);
    }

    /**
     * Format given epoch to a specified format using the default locale.
     * Pass "" or null to use the default format for this locale.
     * @param date The date as epoch (milliseconds) to format.
     * @param pattern The specific date pattern to use. For available pattern formats please see the handbook at
     * <a href="http://java.sun.com/j2se/1.4/docs/api/java/text/SimpleDateFormat.html">java.text.SimpleDateFormat</a>
     * @return A string representation of the date.
     */
    public static String format(long date, String pattern) {
        return format(new Date(date), pattern);
    }

    /**
     * Format given date string to a specified format using the default locale.
     * Pass "" or null to use the default format for this locale.
     * @param dateString The date represented as a string.
     * @param pattern The specific date pattern to use. For available pattern formats please see the handbook at
     * <a href="http://java.sun.com/j2se/1.4/docs/api/java/text/SimpleDateFormat.html">java.text.SimpleDateFormat</a>
     * @return A string representation of the date.
     */
    public static String format(String dateString,String pattern) {
        // The string is parsed with parseExifDate before formatting.
        return format( ImageInfoFormatter.parseExifDate(dateString) , pattern);
    }

    public static Date toDate(String dateString) {
        return ImageInfoFormatter.parseExifDate(dateString);
    }

    public static Date toDate(long dateMillis) {
        return new Date(dateMillis);
    }

    /**
     * Get difference between two dates in days. The later date, subtracted with the earlier date.
     * @param unit Date unit for the difference. Currently only 'D' (days) allowed.
     * @param testDate Later date. If this date is earlier than refDate, the result will be negative.
     * @param refDate This will be subtracted from testDate.
     * @return The difference in days as an integer.
     */
    public static int dateDiff(char unit, Date testDate, Date refDate)
        throws IllegalArgumentException
    {

        // Date diff in millis
        long testDateMillis = testDate.getTime();
        long refDateMillis = refDate.getTime();

        // Uppercase unit identifier
        unit = Character.toUpperCase(unit);

        if ( unit!='D' )
            throw new IllegalArgumentException("Invalid date unit specified. Currently only 'D' (days) allowed");
        // Divides by fixed 24-hour days and truncates toward zero. For example, +36 h gives 1 and
        // -36 h gives -1.
        return (int) ( (testDateMillis-refDateMillis)/1000/60/60/24 );
    }

    public static int dateDiff(char unit, String testDate, Date refDate)
        throws IllegalArgumentException
    {
        return dateDiff(unit,toDate(testDate),refDate);
    }

    public static int dateDiff(char unit, Date testDate, String refDate)
        throws IllegalArgumentException
    {
        return dateDiff(unit,testDate,toDate(refDate));
    }

    public static int dateDiff(char unit, String testDate, String refDate)
        throws IllegalArgumentException
    {
        return dateDiff(unit,toDate(testDate),toDate(refDate));
    }

    /**
     * Cuts a pattern at its first 'h' or 'H' and drops the separators before it. For example,
     * "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd", and "HH:mm dd" becomes "". A pattern with no hour
     * letter is returned unchanged.
     */
    public static String stripTime(String pattern) {
        if ( pattern==null || pattern.length()==0 ) {
            pattern = new SimpleDateFormat().toPattern();
        }
        int hourIndex = pattern.toLowerCase().indexOf("h");

        if ( hourIndex!=-1 ) {
            int i;
            // The empty loop body only walks back over non-letters.
            for ( i=hourIndex-1 ; i>=0 && !Character.isAlphabetic(pattern.charAt(i)) ; i-- );
            return pattern.substring(0,i+1);
        }
        return pattern;
    }

}
