package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a factory type or a factory method.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface IsFactory {
}
