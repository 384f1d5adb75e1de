package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The method accepts null arguments and passes null through.
 */
@Target({ElementType.METHOD})
public @interface PassNull {
}
