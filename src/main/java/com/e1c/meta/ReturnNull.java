package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The method may return null.
 */
@Target({ElementType.METHOD})
public @interface ReturnNull {
}
