package util.dateutils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversions.
 */
public class DateConverter {

	/**
	 * Parses text with the SimpleDateFormat pattern; out-of-range fields (e.g. day 32) are
	 * rejected.
	 */
	public static Date stringToDate(String text, String pattern) throws ParseException {
		// A new format per call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		// parse reads from the start and may stop before the end, so trailing text after a valid
		// date is not rejected.
		return format.parse(text);
	}
}
