package com.e1c.core.collection;

import java.lang.reflect.Array;
import java.util.function.Function;

import com.e1c.base.funcs.Predicate;

/**
 * Helpers for arrays.
 */
public final class ArrayTools {

	private ArrayTools() {
	}

	/** The first element that {@code test} accepts, or null. */
	public static <T> T firstValueOf(T[] items, Predicate<? super T> test) {
		for (T item : items) {
			if (test.test(item)) {
				return item;
			}
		}
		return null;
	}

	/** A new array of {@code elementType} holding {@code convert} applied to each item. */
	public static <R> Object convertAll(Object[] items, Class<R> elementType, Function<Object, ? extends R> convert) {
		Object result = Array.newInstance(elementType, items.length);
		for (int i = 0; i < items.length; ++i) {
			Array.set(result, i, convert.apply(items[i]));
		}
		return result;
	}
}
