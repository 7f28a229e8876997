package com.evritia.skedio.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReverseIterable<T> implements Iterable<T> {

	/**
	 * One cursor, placed after the last element, is shared by all iterators, so the list is walked
	 * backwards once in total.
	 */
	private ListIterator<T> cursor;

	public ReverseIterable(List<T> list) {
		cursor = list.listIterator(list.size());
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return cursor.hasPrevious();
			}

			@Override
			public T next() {
				return cursor.previous();
			}

			@Override
			public void remove() {
				cursor.remove();
			}

		};
	}
}
