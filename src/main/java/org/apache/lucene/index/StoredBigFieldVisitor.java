package org.apache.lucene.index;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link StoredFieldVisitor} that gets string fields as a stream of their UTF-8 bytes,
 * so that a reader can take only the part of a big text that it needs.
 */
public abstract class StoredBigFieldVisitor extends StoredFieldVisitor {

	/** Hands the value on to {@link #stringField(FieldInfo, InputStream)}. */
	@Override
	public void stringField(FieldInfo fieldInfo, byte[] value) throws IOException {
		stringField(fieldInfo, new ByteArrayInputStream(value));
	}

	/** Process a string field, given as a stream of its UTF-8 bytes. */
	public abstract void stringField(FieldInfo fieldInfo, InputStream in) throws IOException;
}
