/*
 * Pairs a key with a value that cannot be replaced after construction, taking equality, hashing
 * and printing from the immutable map entry.
 */
package com.e1c.base;

import java.util.AbstractMap;

/**
 * An immutable key and value pair.
 */
public class KeyValue<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public KeyValue(K key, V value) {
		super(key, value);
	}

	public static <K, V> KeyValue<K, V> of(K key, V value) {
		return new KeyValue<>(key, value);
	}
}
