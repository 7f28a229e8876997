package com.evritia.skedio.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReverseIterable<T> implements Iterable<T> {

	/**
	 * Each iterator walks the list backwards with its own cursor, placed after the last element,
	 * so every walk covers the whole list.
	 */
	private List<T> list;

	public ReverseIterable(List<T> list) {
		this.list = list;
	}

	@Override
	public Iterator<T> iterator() {
		final ListIterator<T> cursor = list.listIterator(list.size());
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
