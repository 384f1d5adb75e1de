package com.e1c.core;

import com.e1c.base.funcs.Act;
import com.e1c.core.exception.ErrorTools;

/**
 * Helpers for functional objects.
 */
public final class Funcs {

	private Funcs() {
	}

	/**
	 * Calls every action, even when one fails; then throws the first failure,
	 * with the later ones added to it as suppressed.
	 */
	public static void callAggregateActions(Act... actions) {
		Throwable error = null;
		for (Act act : actions) {
			try {
				act.call();
			} catch (Throwable e) {
				if (error == null) {
					error = e;
				} else {
					error.addSuppressed(e);
				}
			}
		}
		if (error != null) {
			throw ErrorTools.smartWrap(error);
		}
	}
}
