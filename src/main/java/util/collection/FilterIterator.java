/*
 * Yields only the wrapped iterator's elements that the filter accepts, by looking one element
 * ahead: the constructor and each next() call advance to the following accepted element, so
 * hasNext() just reports whether one was found.
 */
package util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import util.Filter;

/**
 * Iterates over the elements of another iterator that the filter accepts.
 */
public class FilterIterator<T> implements Iterator<T> {

	private final Filter<T> filter;
	private final Iterator<T> iterator;
	private T next;
	private boolean hasNext;

	public FilterIterator(Iterator<T> iterator, Filter<T> filter) {
		this.iterator = iterator;
		this.filter = filter;
		advance();
	}

	private void advance() {
		hasNext = false;
		while (!hasNext && iterator.hasNext()) {
			next = iterator.next();
			hasNext = filter.accept(next);
		}
	}

	public boolean hasNext() {
		return hasNext;
	}

	public T next() {
		if (!hasNext)
			throw new NoSuchElementException();
		T result = next;
		advance();
		return result;
	}
}
