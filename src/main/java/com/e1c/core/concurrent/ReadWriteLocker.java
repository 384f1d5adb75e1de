package com.e1c.core.concurrent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.e1c.base.concurrent.IReadWriteTryLock;

/**
 * A reentrant read-write lock: the writer may take the read lock too.
 */
public class ReadWriteLocker extends ReentrantReadWriteLock implements IReadWriteTryLock {

	private static final long serialVersionUID = 1L;
}
