package com.e1c.base.time;

import com.e1c.meta.UnixMillis;

/**
 * A point in time that the caller hands in.
 */
@FunctionalInterface
public interface IDateTime {

	/** The point in time as milliseconds since 1970-01-01T00:00:00Z. */
	@UnixMillis
	long toUnixMillis();
}
