package com.e1c.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.e1c.base.ISharedRef;

/**
 * A value shared through counted references: the first reference creates it,
 * and when the last one is closed the value is handed to the closer and forgotten.
 */
public class LazySharedRef<T> {

	private final Supplier<T> factory;
	private final Consumer<T> closer;
	private T value;
	private int refsCount;

	/** The value is closed when the last reference goes. */
	public LazySharedRef(Supplier<T> factory) {
		this(factory, Lazy::closeValue);
	}

	public LazySharedRef(Supplier<T> factory, Consumer<T> closer) {
		this.factory = factory;
		this.closer = closer;
	}

	/** A new reference to the value, created if there is none; close it when done. */
	public synchronized ISharedRef<T> get() {
		if (value == null) {
			value = factory.get();
		}
		++refsCount;
		return new Ref(value);
	}

	/** The number of references not closed yet. */
	public synchronized int refsCount() {
		return refsCount;
	}

	private synchronized void release() {
		if (--refsCount == 0) {
			T v = value;
			value = null;
			closer.accept(v);
		}
	}

	private class Ref implements ISharedRef<T> {

		private final T ref;
		private final AtomicBoolean closed = new AtomicBoolean(false);

		Ref(T ref) {
			this.ref = ref;
		}

		@Override
		public T get() {
			return ref;
		}

		@Override
		public void close() {
			if (closed.compareAndSet(false, true)) {
				release();
			}
		}
	}
}
