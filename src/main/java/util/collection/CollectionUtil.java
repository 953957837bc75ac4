package util.collection;

import java.util.List;

import util.Filter;

public class CollectionUtil {

	/**
	 * The first element of the list that the filter accepts; null when there is none or the list is null.
	 */
	public static <T> T filterFirst(List<T> list, Filter<T> filter) {
		if (list != null) {
			for (T obj : list) {
				if (filter.accept(obj))
					return obj;
			}
		}
		// A null result cannot tell no match apart from an accepted null element.
		return null;
	}
}
