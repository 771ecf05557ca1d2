package com.dravira.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *	Date conversions for the web services, which send dates as text in local time.
 */
public final class DateTimeUtils {

	/**
	 * The pattern has no zone, so parsed text is read in the device's default time zone and
	 * formatted text shows the wall clock of the calendar's own zone.
	 */
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String FORMAT_WITH_MILLI = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 *	Parses a date in {@link #FORMAT}; trailing text such as milliseconds is ignored.
	 */
	public static final Calendar toCalendar(String text) throws ParseException {
		return parse(text, FORMAT);
	}

	/**
	 *	Parses a date in {@link #FORMAT_WITH_MILLI}; throws when the milliseconds part is missing.
	 */
	public static final Calendar toCalendarWithMilli(String text) throws ParseException {
		return parse(text, FORMAT_WITH_MILLI);
	}

	public static final String fromCalendar(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		// Formats in the calendar's zone rather than the device default, so the text shows the
		// calendar's own wall clock.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 *	1 January 1970, 00:00:00 as text.
	 */
	public static final String unixEpoch() {
		// The result is midnight in the default zone, so the text is "1970-01-01T00:00:00"
		// whatever that zone is, not the UTC instant 0.
		Calendar calendar = clearTimePart(GregorianCalendar.getInstance());
		calendar.set(1970, Calendar.JANUARY, 1);
		return fromCalendar(calendar);
	}

	/**
	 *	@return	a copy of the calendar at midnight of the same day; the given calendar is not changed.
	 */
	public static final Calendar clearTimePart(Calendar calendar) {
		Calendar day = (Calendar) calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 *	A running month count, so the difference of two values is the number of months between them.
	 *	@param	month	zero-based, as Calendar.MONTH.
	 */
	public static final int julianMonth(int month, int year) {
		// For example, year 10 month 11 gives 131 and year 11 month 0 gives 132, one month apart.
		return year * 12 + month;
	}

	public static final int julianMonth(Calendar calendar) {
		return julianMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
	}

	private static final Calendar parse(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(format.parse(text));
		return calendar;
	}

	private DateTimeUtils() {}
}
