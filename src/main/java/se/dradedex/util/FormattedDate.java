package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A date that prints itself in a given format, so templates show it formatted while scripts
 * can still use it as a Date.
 */
public class FormattedDate extends Date {
	private final transient DateFormat format;

	public FormattedDate(long time, DateFormat format) {
		super(time);
		this.format = format;
	}

	public FormattedDate(Date date, DateFormat format) {
		this(date.getTime(), format);
	}

	@Override
	public String toString() {
		// format is transient, so after deserialization it is null and the plain Date text is
		// printed instead.
		return format != null ? format.format(this) : super.toString();
	}
}
