package com.e1c.base.config;

/**
 * A settings object of public fields, copied with {@link #clone()}.
 */
public class SimpleConfig<T extends SimpleConfig<T>> implements Cloneable {

	/** A shallow copy: every field holds the same value as in this one. */
	@Override
	@SuppressWarnings("unchecked")
	public T clone() {
		try {
			return (T)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
