package org.apache.lucene.search.highlight;

/**
 * Settings of a {@link HighlighterEx}: the field to highlight and how the text is cut into fragments.
 */
public class HighlighterParams {

	/** The field: the text is analysed as its value, and the query's terms of this field are highlighted. */
	public final String fieldName;

	/** Join fragments that follow each other in the text into one. */
	public boolean mergeContiguousFragments = true;

	/** Only so many chars at the start of the text are analysed. */
	public int maxDocCharsToAnalyze = Highlighter.DEFAULT_MAX_CHARS_TO_ANALYZE;

	/** At most so many fragments are returned. */
	public int maxNumFragments = 3;

	/** About how many chars of the text a fragment takes. */
	public int fragmentSize = 100;

	public HighlighterParams(String fieldName) {
		this.fieldName = fieldName;
	}
}
