package com.e1c.lucene.text;

import com.e1c.core.MayClose;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.text.HighlightedFragment;
import com.e1c.lucene.index.FieldReader;
import com.e1c.lucene.query.QueryTools;
import com.e1c.lucene.search.IDocRef;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Encoder;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;

/**
 * Класс для поиска и подсветки фрагментов по запросу в текстовом поле.
 */
public class TextFragmentFinder implements ITextFragmentFinder {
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
	protected ITextFragmentFinder highlighter = null;

	/**
	 * Кэшированный {@link Query Query}, для которого построен {@link ITextFragmentFinder highlighter}.
	 */
	protected Query query = null;

	/**
	 * Кодировщик текста.
	 */
	protected Encoder encoder;

	/**
	 * Читатель текстовых полей.
	 */
	protected final FieldReader fieldReader = new FieldReader();

	/**
	 * Построитель запросов.
	 */
	protected QueryTools queryTools = new QueryTools();

	/**
	 * TextFragment exposes its positions and marked-up text only through these non-public fields,
	 * so they are read by reflection.
	 */
	protected static final Field textFragment_textStartPos;
	protected static final Field textFragment_textEndPos;
	protected static final Field textFragment_markedUpText;

	static {
		try {
			textFragment_textStartPos = TextFragment.class.getDeclaredField("textStartPos");
			textFragment_textEndPos = TextFragment.class.getDeclaredField("textEndPos");
			textFragment_markedUpText = TextFragment.class.getDeclaredField("markedUpText");
			textFragment_textStartPos.setAccessible(true);
			textFragment_textEndPos.setAccessible(true);
			textFragment_markedUpText.setAccessible(true);
		}
		catch (NoSuchFieldException e) {
			// Any exception thrown here fails class initialization, so the class cannot be used if
			// a field is missing.
			throw ErrorTools.smartWrap(e);
		}
	}

	/**
	 * Конструирует.
	 * @param fragCfg  конфигурация поиска фрагментов.
	 * @param analyzer  анализатор.
	 * @param encoder  выходящий кодировщик.
	 */
	public TextFragmentFinder(FragmentConfig fragCfg, Analyzer analyzer, Encoder encoder) {
		this.fragCfg = Objects.requireNonNull(fragCfg);
		this.analyzer = Objects.requireNonNull(analyzer);
		this.encoder = Objects.requireNonNull(encoder);
	}

	/**
	 * Находит фрагменты по данному запросу для указанного документа.
	 * @param docRef  документ с текстом.
	 * @param query  параметры запроса.
	 * @return массив фрагментов с текстом и селекцией.
	 */
	@Override
	public HighlightedFragment[] findFragments(IDocRef docRef, Query query) {
		ITextFragmentFinder highlighter = getHighlighter(query, fragCfg.fieldName);
		return highlighter.findFragments(docRef, query);
	}

	/**
	 * Получение {@link ITextFragmentFinder Highlighter} для указанного запроса.<br>
	 * Если запрос не совпадает с кэшированным, {@link Highlighter Highlighter} создаётся, кэшируется и возвращается.<br>
	 * В противном случае возвращается кэшированный {@link ITextFragmentFinder Highlighter}.
	 * @param query  поисковый запрос.
	 * @param fieldName  имя поля, значение которого участвует в поиске.
	 * @return подходящий фрагментор.
	 * @see com.e1c.lucene.text.TextFragmentFinder#createHighlighter(Query, String)
	 */
	protected ITextFragmentFinder getHighlighter(final Query query, final String fieldName) {
		// The comparison is by identity, so an equal but distinct Query object still rebuilds the
		// highlighter. Only one query is cached, and switching between two queries rebuilds it
		// every time.
		if (this.query != query) {
			// The previous highlighter is closed before it is replaced.
			MayClose.closeOne(highlighter);
			this.highlighter = createHighlighter(query, fieldName);
			this.query = query;
		}
		return highlighter;
	}

	/**
	 * Создаёт настоящий Lucene-фрагментатор.
	 * @param query  параметры запроса.
	 * @param fieldName  имя поля, значение которого участвует в поиске.
	 * @return конфигурированный фрагментатор.
	 */
	protected ITextFragmentFinder createHighlighter(final Query query, final String fieldName) {
		// The scorer is bound to this query and field. The returned finder ignores the query it is
		// later called with.
		SimpleHTMLFormatter htmlFormatter = new SimpleHTMLFormatter(fragCfg.preTag, fragCfg.postTag);
		QueryScorer queryScorer = new QueryScorer(query, fieldName);
		Highlighter highlighter = new Highlighter(htmlFormatter, encoder, queryScorer);
		highlighter.setTextFragmenter(new SimpleFragmenter(fragCfg.fragmentSize));
		highlighter.setMaxDocCharsToAnalyze(fragCfg.maxDocCharsToAnalyze);
		return new ITextFragmentFinder() {
			@Override
			public HighlightedFragment[] findFragments(IDocRef docRef, Query query) {
				// Reads at most maxDocCharsToAnalyze characters from offset 0, matching the
				// highlighter's limit. Fragment positions are therefore offsets from the start of
				// the field text.
				String text = fieldReader.getTextPart(docRef, fieldName, 0, fragCfg.maxDocCharsToAnalyze);
				// For null or empty text, no token stream is opened and an empty array is
				// returned.
				if (text == null || text.isEmpty()) return new HighlightedFragment[0];
				// The stream is opened outside the try block, but it is always closed in the
				// finally block once opened.
				TokenStream tokenStream = openTokenStream(fieldName, text);
				try {
					return convertTextFragments(highlighter.getBestTextFragments(tokenStream, text, fragCfg.mergeFragments, fragCfg.maxNumFragments));
				}
				catch (IOException e) {
					throw ErrorTools.smartWrap(e);
				}
				catch (InvalidTokenOffsetsException e) {
					throw ErrorTools.smartWrap(e);
				}
				finally {
					MayClose.closeOne(tokenStream);
				}
			}
		};
	}

	/**
	 * Открывает из анализатора поток токенов для текста поля.
	 * @param fieldName  имя поля.
	 * @param text  текст для поиска в нём фрагментов.
	 * @return поток токенов.
	 */
	protected TokenStream openTokenStream(final String fieldName, final String text) {
		return analyzer.tokenStream(fieldName, text);
	}

	/**
	 * Конвертирует сегменты текста Lucene в стандартные сегменты.
	 * @param textFragments  массив найденных сегментов.
	 * @return выделенные фрагменты.
	 */
	public static HighlightedFragment[] convertTextFragments(TextFragment[] textFragments) {
		// The result keeps the order and count of the Lucene fragments.
		HighlightedFragment[] seg = new HighlightedFragment[textFragments.length];
		for (int i = 0; i < seg.length; i++)
			seg[i] = getTextSegment(textFragments[i]);
		return seg;
	}

	/**
	 * Конвертирует сегмент текста Lucene в стандартный сегмент.<br>
	 * <b>Внимание: Использует Reflection!</b>
	 * @param frag  сегмент.
	 * @return сегмент с отмеченной на уровне API селекцией текста.
	 */
	public static HighlightedFragment getTextSegment(TextFragment frag) {
		try {
			CharSequence s = (CharSequence)textFragment_markedUpText.get(frag);
			int sp = (Integer)textFragment_textStartPos.get(frag);
			int ep = (Integer)textFragment_textEndPos.get(frag);
			// The end position is exclusive, so its difference from the start is the length. For
			// example, positions 40..140 give length 100.
			return new HighlightedFragment(sp, ep - sp, s);
		}
		catch (IllegalAccessException e) {
			throw ErrorTools.smartWrap(e);
		}
	}
}
