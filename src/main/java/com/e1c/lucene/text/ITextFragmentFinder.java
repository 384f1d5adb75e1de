package com.e1c.lucene.text;

import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.lucene.search.IDocRef;

import org.apache.lucene.search.Query;

/**
 * Поиск фрагментов текста.
 */
@FunctionalInterface
public interface ITextFragmentFinder {
	/**
	 * Находит фрагменты по данному запросу для данного документа.
	 *
	 * @param docRef  документ с текстом.
	 * @param query  параметры запроса.
	 * @return фрагменты найденного текста.
	 */
	HighlightedFragment[] findFragments(IDocRef docRef, Query query);
}
