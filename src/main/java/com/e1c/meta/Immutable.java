package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose state does not change after construction.
 */
@Target({ElementType.TYPE})
public @interface Immutable {
}
