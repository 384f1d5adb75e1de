package com.e1c.lucene.text;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

/**
 * Настройки выделения текстовых фрагментов.
 */
@Dto
public class FragmentConfig extends SimpleConfig<FragmentConfig> {

	/**
	 * Имя текстового поля.<br>
	 * Default: "content".
	 */
	public String fieldName = "content";

	/**
	 * Количество символов.<br>
	 * Default: 100.
	 */
	public int fragmentSize = 100;

	/**
	 * HTML открывающий тег с найденным фрагмент.<br>
	 * Default: "&lt;b&gt;"
	 */
	public String preTag = "<b>";

	/**
	 * HTML закрывающий тег с найденным фрагмент.<br>
	 * Default: "&lt;/b&gt;"
	 */
	public String postTag = "</b>";

	/**
	 * Объединять ли соседние фрагменты при создании подсвеченных фрагментов.<br>
	 * Default: true
	 */
	public boolean mergeFragments = true;

	/**
	 * Максимальное количество фрагментов, которые могут быть возвращены.<br>
	 * Default: 3
	 */
	public int maxNumFragments = 3;

	/**
	 * Строка, описывающая, как каждый фрагмент разделен в полученном String.<br>
	 * Default: "... "
	 */
	public String delimiter = "... ";

	/**
	 * Строка, которой заменяется символ новой строки,<br>
	 * Default: " "
	 */
	public String newLine = " ";

	/**
	 * Сколько символов текста максимум читается для анализа.<br>
	 * @see org.apache.lucene.search.highlight.Highlighter#DEFAULT_MAX_CHARS_TO_ANALYZE<br>
	 * Default: 100 * 1024 * 2 = 204_800.
	 */
	public int maxDocCharsToAnalyze = 100 * 1024 * 2;
}
