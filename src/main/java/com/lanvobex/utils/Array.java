package com.lanvobex.utils;

/**
 * A growable array whose backing items are exposed for fast iteration; items[0..size) are valid.
 */
public class Array<T> {
	public T[] items;
	public int size;
	public boolean ordered;

	@SuppressWarnings("unchecked")
	public Array(boolean ordered, int capacity, Class type) {
		this.ordered = ordered;
		items = (T[]) java.lang.reflect.Array.newInstance(type, capacity);
	}

	public int size() {
		return size;
	}

	public void add(T value) {
		if (size == items.length) {
			// Grows 1.75 times, to at least 8 slots. A zero-capacity array becomes 8, and a full
			// array of 8 grows to 14.
			items = java.util.Arrays.copyOf(items, Math.max(8, (int) (size * 1.75f)));
		}
		items[size++] = value;
	}
}
