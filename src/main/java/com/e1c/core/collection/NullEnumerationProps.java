package com.e1c.core.collection;

import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;

/**
 * Enumeration properties that know nothing: subclasses override what they know.
 */
public class NullEnumerationProps<T> implements IEnumerationProps<T> {

	@Override
	public IKnownSize asKnownSize() {
		return null;
	}
}
