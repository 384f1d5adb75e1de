package com.e1c.lucene.index;

import com.e1c.meta.Nullable;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Warms up a segment by reading the postings of a given percent of the terms of one field,
 * spread evenly over its term dictionary, and reports what it did.
 */
public class PercentIndexWarmer {

	protected final String fieldName;
	protected final OnIndexWarmed event;

	/** @param event  gets a report after each segment; may be null */
	public PercentIndexWarmer(String fieldName, @Nullable OnIndexWarmed event) {
		this.fieldName = fieldName;
		this.event = event;
	}

	/** Reads the postings of {@code percent} (1..100) of the field's terms in the segment. */
	public void warmUp(LeafReader reader, int percent) throws IOException {
		long start = System.currentTimeMillis();
		IndexWarmedInfo info = new IndexWarmedInfo();
		info.leafInfo = reader.toString();
		info.numDocs = reader.numDocs();

		Terms terms = reader.terms(fieldName);
		if (terms != null) {
			TermsEnum termsEnum = terms.iterator();
			PostingsEnum postings = null;
			int share = 0;
			while (termsEnum.next() != null) {
				// take one term of every 100 / percent
				share += percent;
				if (share < 100) continue;
				share -= 100;

				postings = termsEnum.postings(postings, PostingsEnum.FREQS);
				while (postings.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
					info.warmedDocsCount++;
				}
				info.warmedTermsCount++;
			}
		}

		info.timeInMillis = System.currentTimeMillis() - start;
		if (event != null) event.onIndexWarmed(info);
	}
}
