package com.e1c.base.concurrent;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * A read-write lock whose locks can be tried without waiting.
 */
public interface IReadWriteTryLock extends ReadWriteLock {
}
