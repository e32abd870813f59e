/*
 * Formats a millisecond time as day.month.year hours:minutes in the device's time zone.
 */
package app.talvevio.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampTools {

	/** @return the time in milliseconds as local date and time, such as "16.12.2026 09:05" */
	public static String toString(long timeMs) {
		// A new formatter per call means no formatter is shared between threads, which
		// SimpleDateFormat does not allow.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(timeMs));
	}
}
