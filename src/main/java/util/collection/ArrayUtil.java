/*
 * Linear array search by equals; null matches only null.
 */
package util.collection;

public class ArrayUtil {

	public static <T> boolean contains(T[] array, T value) {
		for (T obj : array) {
			if (obj == null ? value == null : obj.equals(value))
				return true;
		}
		return false;
	}
}
