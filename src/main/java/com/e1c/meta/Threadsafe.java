package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type that may be used from several threads at once.
 */
@Target({ElementType.TYPE})
public @interface Threadsafe {
}
