package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The field or parameter may hold null.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Nullable {
}
