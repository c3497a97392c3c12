package com.evvivia.dordano.paperboy.util;

import android.content.Context;

import com.calbera.shortcut.unbound.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting for HTTP headers and for the search history.
 */
public final class DateUtils {

	/** RFC 1123 date, as used by the HTTP Date header. */
	private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

	private DateUtils() {
	}

	/**
	 * Formats a date for the HTTP Date header, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	public static String formatDate(final Date date) {
		final SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Formats the date of a history row: "Today", "Yesterday" or the medium date.
	 *
	 * @param date the date to format
	 * @param now the current date
	 */
	public static String formatDate(final Calendar date, final Calendar now, final Context context) {
		if (isSameDay(date, now)) {
			return context.getString(R.string.today);
		}
		final Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(date, yesterday)) {
			return context.getString(R.string.yesterday);
		}
		return android.text.format.DateFormat.getMediumDateFormat(context).format(date.getTime());
	}

	private static boolean isSameDay(final Calendar a, final Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
