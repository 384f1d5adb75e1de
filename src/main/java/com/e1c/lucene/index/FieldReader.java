/*
 * Reads the stored fields of one document: either whole field objects filtered by a set of names,
 * or a character range of one stored text field. The docRef overloads take the reader and document
 * number from the IDocRef and load only the requested fields. Any IOException is rethrown through
 * ErrorTools.smartWrap as an unchecked error.
 */
package com.e1c.lucene.index;

import com.e1c.base.collection.IReadSet;
import com.e1c.core.collection.ReadSet;
import com.e1c.core.collection.SetTools;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.DecodedText;
import com.e1c.lucene.search.IDocRef;
import com.e1c.lucene.search.PreloadFields;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredBigFieldVisitor;

public class FieldReader {

	///////////////////
	////// CUSTOM

	public PreloadFields getFields(Document doc, Set<String> fields) {
		return getFields(new PreloadFields(), doc, fields);
	}

	/**
	 * Keeps only the fields whose names are in the set; for a name stored several times, put
	 * replaces earlier values, so the last one wins.
	 */
	public <T extends Map<String, IndexableField>> T getFields(T result, Document doc, Set<String> fields) {
		List<IndexableField> docFields = doc.getFields();

		for (IndexableField field : docFields) {
			String name = field.name();
			if(fields.contains(name))
				result.put(name, field);
		}

		return result;
	}

	public IndexableField getField(IDocRef docRef, String field) {
		IndexReader reader = docRef.getReader();
	
		Document doc = null;

		try {
			doc = reader.document(docRef.docNum(), SetTools.newSet(field));
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}

		// Returns the first field with that name, or null when the document has no such stored
		// field.
		return doc.getField(field);
	}

	public PreloadFields getFields(IDocRef docRef, IReadSet<String> aCheckSet) {
		IndexReader reader = docRef.getReader();
	
		Document doc = null;
		Set<String> checkSet = null;

		// A ReadSet hands over its backing set directly, which avoids the copy made for other
		// IReadSet implementations.
		if(aCheckSet instanceof ReadSet) {
			checkSet = ((ReadSet)aCheckSet).innerSet();
		}
		else {
			checkSet = SetTools.copy(aCheckSet);
		}

		try {
			doc = reader.document(docRef.docNum(), checkSet);
			return getFields(doc, checkSet);
		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	public String getTextPart(IDocRef docRef, String field, int charsOffset, int charsLength) {
		return getTextPart(docRef.getReader(), docRef.docNum(), field, charsOffset, charsLength);
	}

	public String getTextPart(IndexReader reader, int docNum, String field, int charsOffset, int charsLength) {
		// The result is empty when the document has no such field.
		StringBuilder text = new StringBuilder(charsLength);
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();

		try {
			reader.document(docNum, new StoredBigFieldVisitor() {

				// Once the first matching field has been read, needsField answers STOP, so only
				// that occurrence is decoded and later fields are never loaded.
				boolean stop = false;

				@Override
				public void stringField(FieldInfo fieldInfo, InputStream in) throws IOException {
					byte[] bytes = new byte[2048];
					DecodedText.readText(in::read, text, charsOffset, charsLength, decoder, bytes);

					// the requested part is read, skip the remaining fields
					stop = true;
				}

				@Override
				public Status needsField(FieldInfo fieldInfo) throws IOException {
					return stop ? Status.STOP : (field.equals(fieldInfo.name) ? Status.YES : Status.NO);
				}
			});

		}
		catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}

		return text.toString();
	}

}
