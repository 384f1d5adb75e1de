package com.e1c.base.funcs;

/**
 * A condition on one argument.
 */
@FunctionalInterface
public interface Predicate<T> {

	boolean test(T arg);
}
