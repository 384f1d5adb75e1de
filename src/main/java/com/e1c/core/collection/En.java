package com.e1c.core.collection;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.function.Function;

import com.e1c.base.collection.CloseableEnumeration;

/**
 * Helpers for enumerations.
 */
public final class En {

	private En() {
	}

	/** An enumeration without elements. */
	public static <T> CloseableEnumeration<T> empty() {
		return new CloseableEnumeration<T>() {
			@Override
			public boolean hasMoreElements() {
				return false;
			}

			@Override
			public T nextElement() {
				throw new NoSuchElementException();
			}

			@Override
			public void close() {
			}
		};
	}

	/** The elements of {@code source}, each converted by {@code convert} when it is taken. */
	public static <T, R> Enumeration<R> map(Enumeration<T> source, Function<? super T, ? extends R> convert) {
		return new Enumeration<R>() {
			@Override
			public boolean hasMoreElements() {
				return source.hasMoreElements();
			}

			@Override
			public R nextElement() {
				return convert.apply(source.nextElement());
			}
		};
	}
}
