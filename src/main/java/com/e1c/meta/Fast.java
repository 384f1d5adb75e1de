package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that does cheap work only.
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Fast {
}
