package com.e1c.lucene.text;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.lucene.search.IDocRef;

import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;

/**
 * Класс для поиска и подсветки фрагментов.
 */
public class TextFragmentFastFinder implements ITextFragmentFinder {
	/**
	 * Конфигурация поиска фрагментов.
	 */
	protected final FragmentConfig fragCfg;

	/**
	 * Анализатор.
	 */
	protected final Analyzer analyzer;

	/**
	 * Поисковый движок из Lucene.
	 */
	protected final FastVectorHighlighter highlighter;

	/**
	 * Конструирует.
	 * @param fragCfg  конфигурация поиска фрагментов.
	 * @param analyzer  анализатор.
	 */
	public TextFragmentFastFinder(FragmentConfig fragCfg, Analyzer analyzer) {
		this.fragCfg = Objects.requireNonNull(fragCfg);
		this.analyzer = Objects.requireNonNull(analyzer);
		this.highlighter = new FastVectorHighlighter(false, false, new SimpleFragListBuilder(),
				new ScoreOrderFragmentsBuilder(new String[] {fragCfg.preTag}, new String[] {fragCfg.postTag}));
	}

	/**
	 * Находит фрагменты по данному запросу для указанного документа.
	 * @param docRef  документ с текстом.
	 * @param query  параметры запроса.
	 * @return массив фрагментов с текстом и селекцией.
	 */
	@Override
	public HighlightedFragment[] findFragments(IDocRef docRef, Query query) {
		try {
			String hit[];
			IndexReader reader = docRef.getReader();
			FieldQuery fq = highlighter.getFieldQuery(query, reader);
			hit = highlighter.getBestFragments(fq, reader, docRef.docNum(), fragCfg.fieldName, fragCfg.fragmentSize * 10, fragCfg.maxNumFragments);
			if (hit == null) {
				hit = new String[0];
			}
			HighlightedFragment[] result = new HighlightedFragment[hit.length];
			for (int i = 0; i < result.length; i++) {
				String frag = hit[i];
				result[i] = new HighlightedFragment(0, frag.length(), frag);
			}
			return result;
		}
		catch (Exception ex) {
			throw ErrorWrap.toRuntimeException(ex);
		}
	}
}
