package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The field never holds null.
 */
@Target({ElementType.FIELD})
public @interface NotNull {
}
