package com.e1c.core.log;

import java.util.logging.Logger;

/**
 * Access to the library's logger.
 */
public final class LogTools {

	private static final Logger LOGGER = Logger.getLogger("com.e1c");

	private LogTools() {
	}

	/** The logger used where the caller gives none. */
	public static Logger getLogger() {
		return LOGGER;
	}
}
