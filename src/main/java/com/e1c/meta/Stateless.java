package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type that keeps no state between calls.
 */
@Target({ElementType.TYPE})
public @interface Stateless {
}
