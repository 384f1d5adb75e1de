/*
 * Turns a Lucene token stream over a slice of a string into a closeable enumeration of terms. Each
 * term carries its analyzed text, its segment in the whole string and its position increment. The
 * constructor resets the stream and reads one term ahead, so hasMoreElements only checks the
 * buffered term. Callers must close it to release the stream.
 */
package com.e1c.lucene.text;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.text.TextSegment;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.StrReader;
import com.e1c.fts.api.text.AdjustedTerm;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

final class TermEnumeration implements CloseableEnumeration<AdjustedTerm> {
	protected final String text;
	protected final int start;

	protected final TokenStream tokenStream;
	protected final CharTermAttribute termAttr;
	protected final OffsetAttribute offsetAttr;
	protected final PositionIncrementAttribute positionAttr;

	protected AdjustedTerm term;

	public TermEnumeration(Analyzer analyzer, String text, int start, int length, String field) {
		var reader = new StrReader(text, start, length);

		this.text = text;
		this.start = start;
		this.tokenStream = analyzer.tokenStream(field, reader);

		this.termAttr = tokenStream.getAttribute(CharTermAttribute.class);
		this.offsetAttr = tokenStream.getAttribute(OffsetAttribute.class);
		this.positionAttr = tokenStream.getAttribute(PositionIncrementAttribute.class);

		try {
			tokenStream.reset();
		}
		catch (IOException ex) {
			throw ErrorTools.smartWrap(ex);
		}

		// Reading one term ahead lets an empty slice report no elements at once.
		this.term = nextTerm();
	}

	@Override
	public boolean hasMoreElements() {
		return term != null;
	}

	@Override
	public AdjustedTerm nextElement() {
		// Reaching here means the stream is exhausted or yielded no tokens.
		if (term == null) throw new NoSuchElementException();
		var result = term;
		term = nextTerm();
		return result;
	}

	protected AdjustedTerm nextTerm() {
		try {
			if (!tokenStream.incrementToken()) return null;
			String termText = termAttr.toString();

			int termStart = offsetAttr.startOffset();
			int termEnd = offsetAttr.endOffset();
			int termLen = termEnd - termStart;
			var adjustedTerm = new AdjustedTerm();
			// Offsets are relative to the reader, which begins at start, so start is added; e.g.
			// start 10 with offsets 2..5 gives a segment at 12 of length 3.
			adjustedTerm.original = new TextSegment(start + termStart, termLen, text);
			adjustedTerm.adjusted = termText;
			// The increment is kept as step so callers can tell gaps or stacked tokens.
			adjustedTerm.step = positionAttr.getPositionIncrement();
			return adjustedTerm;
		}
		catch (IOException ex) {
			throw ErrorTools.smartWrap(ex);
		}
	}

	@Override
	public void close() {
		try {
			tokenStream.close();
		}
		catch (IOException ex) {
			throw ErrorTools.smartWrap(ex);
		}
	}
}
