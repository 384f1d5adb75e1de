package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The value is a count of milliseconds since 1970-01-01T00:00:00Z.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface UnixMillis {
}
