package com.e1c.core;

import java.util.function.Supplier;

import com.e1c.core.exception.ErrorTools;

/**
 * A value created by its factory on the first {@link #get()}.
 * {@link #close()} closes the value and forgets it, so that the next {@link #get()} creates it again.
 */
public class Lazy<T> implements Supplier<T> {

	private final Supplier<T> factory;
	private final Object sync = new Object();
	private volatile T value;

	public Lazy(Supplier<T> factory) {
		this.factory = factory;
	}

	public static <T> Lazy<T> of(Supplier<T> factory) {
		return new Lazy<>(factory);
	}

	/** The monitor that guards creating and closing the value. */
	public Object sync() {
		return sync;
	}

	public boolean isCreated() {
		return value != null;
	}

	@Override
	public T get() {
		T v = value;
		if (v == null) {
			synchronized (sync) {
				v = value;
				if (v == null) {
					value = v = factory.get();
				}
			}
		}
		return v;
	}

	/** Closes the value, if it was created and is {@link AutoCloseable}, and forgets it. */
	public void close() {
		synchronized (sync) {
			T v = value;
			value = null;
			closeValue(v);
		}
	}

	/** Closes the value if it is {@link AutoCloseable}; a failure is thrown unchecked. */
	static void closeValue(Object value) {
		if (value instanceof AutoCloseable) {
			try {
				((AutoCloseable)value).close();
			} catch (Exception e) {
				throw ErrorTools.smartWrap(e);
			}
		}
	}
}
