/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.utils.common;

/** String helpers. */
public class StringUtils {

	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}
}
