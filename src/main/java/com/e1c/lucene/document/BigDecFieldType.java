package com.e1c.lucene.document;

import org.apache.lucene.document.FieldType;

/**
 * The field type of a {@link BigDecimalPoint}: points of {@link BigDecimalPoint#BYTES} bytes per dimension,
 * set up with {@link #setDimensions(int, int)} and then frozen.
 */
public class BigDecFieldType extends FieldType {
}
