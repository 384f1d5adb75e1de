/*
 * Adapts Lucene's InfoStream to a java.util.logging Logger and picks a level for each message from
 * its component and text. isEnabled is always true, so Lucene formats every message and the
 * logger's own level decides what gets written.
 */
package com.e1c.lucene.index;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.util.InfoStream;

public class InfoStreamAsLogger extends InfoStream {

	///////////////////
	////// DATA

	protected Logger logger;

	///////////////////
	////// CONSTRUCTORS

	public InfoStreamAsLogger(Logger logger) {
		this.logger = Objects.requireNonNull(logger);
	}

	///////////////////
	////// CUSTOM

	public Level getLevel(String component, String message) {
		// Messages from TMP, MS and IW get FINE when they match the patterns below and FINER
		// otherwise; every other component gets FINEST.
		switch(component) {
			case "TMP": {
				if(message.startsWith("findForce")) {
					// This check and the MS one below match only at a fixed character offset, so a
					// message shorter than that offset never matches.
					if(message.startsWith("fos= ", 26))
						return Level.FINER;

					if(message.endsWith("={}"))
						return Level.FINER;

					return Level.FINE;
				}

				if(message.startsWith("add merge="))
					return Level.FINE;

				return Level.FINER;
			}

			case "MS": {
				if(message.endsWith("stalling..."))
					return Level.FINE;

				if(message.startsWith("io ") && message.startsWith("; decr", 29))
					return Level.FINE;

				return Level.FINER;
			}

			case "IW": {
				if(message.endsWith("sec]"))
					return Level.FINE;

				return Level.FINER;
			}

			default: {
				return Level.FINEST;
			}
		}
	}

	///////////////////
	////// IMPL

	@Override
	public void message(String component, String message) {
		logger.log(getLevel(component, message), message);
	}

	@Override
	public boolean isEnabled(String component) {
		return true;
	}

	@Override
	public void close() throws IOException {
	}

}
