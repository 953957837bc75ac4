package util;

/**
 * Decides whether an object is kept.
 */
public interface Filter<T> {

	/**
	 * Gets every element of the source, null included, when used by FilterIterator or
	 * CollectionUtil.
	 */
	boolean accept(T _objToCheck);
}
