/*
 * Exposes an object of type T together with an int match value.
 */
package com.lanvobex.utils;

public interface ReadOnlyMatcher<T> {

	public int getMatch();

	public T getObject();
}
