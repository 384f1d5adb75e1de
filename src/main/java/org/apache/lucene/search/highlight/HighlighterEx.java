package org.apache.lucene.search.highlight;

import com.e1c.core.exception.ErrorTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;

/**
 * Finds and highlights the best fragments of a text for a query, like {@link Highlighter},
 * and also tells where each fragment lies in the original text.
 *
 * <p>Each call runs a stock {@link Highlighter} with a {@link QueryScorer} and a {@link SimpleFragmenter},
 * and follows its run to learn the original offset of every fragment boundary.
 */
public class HighlighterEx {

	protected final HighlighterParams params;
	protected final Analyzer analyzer;
	protected final Query query;
	protected final Encoder encoder;
	protected final Formatter formatter;

	/**
	 * @param params  the field and how the text is cut into fragments.
	 * @param analyzer  analyses the text as a value of {@link HighlighterParams#fieldName}.
	 * @param query  its terms are highlighted.
	 * @param encoder  encodes the text around and inside the highlighted terms.
	 * @param formatter  marks up a highlighted term.
	 */
	public HighlighterEx(HighlighterParams params, Analyzer analyzer, Query query, Encoder encoder, Formatter formatter) {
		this.params = params;
		this.analyzer = analyzer;
		this.query = query;
		this.encoder = encoder;
		this.formatter = formatter;
	}

	/**
	 * Finds the best fragments of {@code text}.
	 * Fragments without any highlighted term are returned too, unless contiguous fragments are merged.
	 *
	 * @param reader  the index that holds the document (the scoring does not need it).
	 * @param docId  the document in {@code reader} whose field value {@code text} is.
	 * @param text  the field value, or its beginning.
	 * @return  the fragments, best first.
	 */
	public TextFragmentEx[] getBestTextFragments(IndexReader reader, int docId, String text) throws IOException {
		Boundaries boundaries = new Boundaries();
		Highlighter highlighter = new Highlighter(boundaries, encoder, boundaries.scorer);
		highlighter.setTextFragmenter(new SimpleFragmenter(params.fragmentSize));
		highlighter.setMaxDocCharsToAnalyze(params.maxDocCharsToAnalyze);

		TextFragment[] frags;
		try (TokenStream tokens = analyzer.tokenStream(params.fieldName, text)) {
			frags = highlighter.getBestTextFragments(tokens, text, params.mergeContiguousFragments, params.maxNumFragments);
		} catch (InvalidTokenOffsetsException e) {
			throw ErrorTools.smartWrap(e);
		}

		// the highlighter adds the rest of the text after the last token unless the text is longer than it analyses
		if (text.length() <= params.maxDocCharsToAnalyze)
			boundaries.originalEnd = text.length();
		if (boundaries.markedUpText != null)
			boundaries.originalOffsets.put(boundaries.markedUpText.length(), boundaries.originalEnd);

		TextFragmentEx[] result = new TextFragmentEx[frags.length];
		for (int i = 0; i < frags.length; i++) {
			TextFragment frag = frags[i];
			result[i] = new TextFragmentEx(frag, boundaries.originalOffsets.get(frag.textStartPos), boundaries.originalOffsets.get(frag.textEndPos));
		}
		return result;
	}

	/**
	 * Follows one run of the {@link Highlighter}: it sees each token group that the highlighter writes out
	 * (as the formatter) and each fragment it starts (through the scorer).
	 */
	private class Boundaries implements Formatter {

		/** The marked-up text the highlighter writes. */
		CharSequence markedUpText;

		/** Offset in the marked-up text where a fragment starts or ends → offset in the original text. */
		final Map<Integer, Integer> originalOffsets = new HashMap<>();

		/** How far the original text has been written to the marked-up text. */
		int originalEnd = 0;

		final QueryScorer scorer = new QueryScorer(query, params.fieldName) {
			@Override
			public void startFragment(TextFragment newFragment) {
				super.startFragment(newFragment);
				// a fragment starts right after a token group is written out
				markedUpText = newFragment.markedUpText;
				originalOffsets.put(newFragment.textStartPos, originalEnd);
			}
		};

		@Override
		public String highlightTerm(String originalText, TokenGroup tokenGroup) {
			originalEnd = Math.max(originalEnd, tokenGroup.getEndOffset());
			return formatter.highlightTerm(originalText, tokenGroup);
		}
	}
}
