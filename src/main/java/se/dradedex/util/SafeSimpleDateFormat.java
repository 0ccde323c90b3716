package se.dradedex.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that may be shared between threads: formatting and parsing, which use the
 * format's internal calendar, are done one at a time.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat {

	public SafeSimpleDateFormat() {
	}

	public SafeSimpleDateFormat(String pattern) {
		super(pattern);
	}

	public SafeSimpleDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	/** The same pattern, symbols and time zone as format (a SimpleDateFormat); the default pattern otherwise. */
	public SafeSimpleDateFormat(DateFormat format) {
		// Other DateFormats keep the default pattern; only time zone and leniency carry over.
		if (format instanceof SimpleDateFormat) {
			SimpleDateFormat sdf = (SimpleDateFormat) format;
			applyPattern(sdf.toPattern());
			setDateFormatSymbols(sdf.getDateFormatSymbols());
		}
		setTimeZone(format.getTimeZone());
		setLenient(format.isLenient());
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		return super.parse(text, pos);
	}
}
