package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a plain data carrier: public fields, no logic.
 */
@Target({ElementType.TYPE})
public @interface Dto {
}
