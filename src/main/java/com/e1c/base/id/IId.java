package com.e1c.base.id;

/**
 * An identifier: equal identifiers name the same object.
 */
public interface IId {

	@Override
	boolean equals(Object other);

	@Override
	int hashCode();
}
