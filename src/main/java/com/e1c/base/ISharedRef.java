package com.e1c.base;

/**
 * A counted reference to a shared object: the object stays open while any reference is open.
 */
public interface ISharedRef<T> extends AutoCloseable {

	/** The shared object. */
	T get();

	/** Releases this reference. */
	@Override
	void close();
}
