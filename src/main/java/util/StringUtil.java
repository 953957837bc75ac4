package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * The text of one group of the pattern matched against the whole text.
	 * 
	 * @return the group's text, or null when the text does not match
	 */
	public static String subString(String pattern, String text, int group) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		// matches() needs the whole text to match: pattern a(\\d+), group 1, gives 12 for a12 and
		// null for xa12.
		return matcher.matches() ? matcher.group(group) : null;
	}
}
