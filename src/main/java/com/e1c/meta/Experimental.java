package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member whose behaviour may still change.
 */
@Target({ElementType.METHOD})
public @interface Experimental {
}
