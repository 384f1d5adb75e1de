package com.e1c.base.funcs;

/**
 * An action without arguments and result.
 */
@FunctionalInterface
public interface Act {

	void call() throws Exception;
}
