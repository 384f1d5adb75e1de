package com.e1c.lucene.text;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.funcs.Predicate;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.meta.Fast;
import com.e1c.meta.Immutable;
import com.e1c.meta.ReturnNull;

import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;

/**
 * Извлекатель слов из текста с помощью анализатора Lucene.
 */
@Immutable
public class TermReader implements ITermReader {
	protected final Analyzer analyzer;

	/**
	 * @param analyzer  анализатор.
	 */
	@Fast
	public TermReader(Analyzer analyzer) {
		this.analyzer = Objects.requireNonNull(analyzer);
	}

	/**
	 * Читает из самого начала до самого конца.
	 */
	@Override
	public LineList<AdjustedTerm> getTerms(String text) {
		return getTerms(text, "");
	}

	/**
	 * Читает из самого начала до самого конца.
	 */
	@Override
	public LineList<AdjustedTerm> getTerms(String text, String field) {
		if (text.isEmpty()) return LineList.of();
		return getTerms(text, 0, text.length(), field);
	}

	/**
	 * Читает указанный участок текста.
	 */
	@Override
	public LineList<AdjustedTerm> getTerms(String text, int start, int length) {
		return getTerms(text, start, length, "");
	}

	/**
	 * Читает указанный участок текста.
	 */
	@Override
	public LineList<AdjustedTerm> getTerms(String text, int start, int length, String field) {
		try (var en = getLazyTerms(text, start, length, field)) {
			var terms = new LineList<AdjustedTerm>(length / 5);
			terms.addAll(en);
			return terms;
		}
	}

	/**
	 * Читает из самого начала до самого конца.
	 */
	public CloseableEnumeration<AdjustedTerm> getLazyTerms(String text) {
		return getLazyTerms(text, 0, text.length());
	}

	/**
	 * Читает указанный участок текста.
	 */
	@Override
	public CloseableEnumeration<AdjustedTerm> getLazyTerms(String text, int start, int length) {
		return getLazyTerms(text, start, length, "");
	}

	/**
	 * Читает указанный участок текста.
	 */
	@Override
	public CloseableEnumeration<AdjustedTerm> getLazyTerms(String text, int start, int length, String field) {
		if (text.isEmpty() || length == 0 || start >= text.length()) {
			return En.empty();
		}
		else {
			return new TermEnumeration(analyzer, text, start, length, field);
		}
	}

	/**
	 * Вернёт первый непустой токен из указанного текста.
	 * Обычно это целое слово, но могут быть и другие варианты.
	 * @param text  текст.
	 * @return слово или null.
	 */
	@ReturnNull
	public AdjustedTerm getFirstTerm(String text) {
		return getFirstTerm(text, "", t -> t.adjusted.length() > 0);
	}

	/**
	 * Вернёт первый токен из указанного текста, удовлетворяющий условию.
	 * Обычно это целое слово, но могут быть и другие варианты.
	 * @param text  текст.
	 * @param field  имя поля для анализатора.
	 * @param test  тестировщик, определяющий условие принятия.
	 * @return слово или null.
	 */
	@ReturnNull
	public AdjustedTerm getFirstTerm(String text, final String field, Predicate<AdjustedTerm> test) {
		if (text == null) return null;
		try (var en = getLazyTerms(text, 0, text.length(), field)) {
			while (en.hasMoreElements()) {
				var nextTerm = en.nextElement();
				if (test.test(nextTerm)) return nextTerm;
			}
			return null;  // ничего не нашли
		}
		catch (Exception e) {
			throw ErrorTools.smartWrap(e);
		}
	}
}
