package com.e1c.base.funcs;

/**
 * A condition without arguments.
 */
@FunctionalInterface
public interface BooleanSupplier {

	boolean get();
}
