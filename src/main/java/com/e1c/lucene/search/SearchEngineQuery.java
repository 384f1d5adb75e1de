package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.time.Duration;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;

/** Данные поискового запроса */
@Dto
public class SearchEngineQuery {

@NotNull public IReadList<ISharedRef<IndexSearcher>> searchers;

@NotNull public Analyzer highlightAnalyzer;

/** Запрос */
@NotNull public Query query;

/** Сколько документов пропускаем ("страница") */
public int nSkip;

/** Сколько документов берём ("размер страницы") */
public int nTake;

/** Требуется установить для каждого документа короткие выдержки текста, подсвеченные с учётом запроса */
public boolean shortFragments = true;

/** Требуется установить для каждого документа длинные выдержки текста, подсвеченные с учётом запроса */
public boolean longFragments = false;

/**
 * Взять заголовок из короткой выдержки текста. В противном случае - обрезается начало текста.
 * Приводит к загрузке и обработке контента (title генерируется)
 */
public boolean titleFromContent = true;

/**
 * Взять заголовок из документа.
 * Приводит к загрузке и обработке контента (title генерируется)
 */
public boolean getTitles = true;

/** Поля, которые требуется получить для каждого документа из индекса. Нельзя использовать 'короткое' имя поля (короткие используются только при записи в индекс) */
@NotNull public IReadSet<String> fieldsToLoad;

/** Это поле документа, после которого следует отложимать вывод */
@Nullable public ScoreDoc after = null;

/** Таймаут поискового запроса */
public Duration searchTimeout = Duration.ZERO;

/** Многопоточный поиск */
public boolean multiThreadSearch = false;

/**
 * Использовать по возможности обработчик вырезок простых текстов?
 *
 * @see TextFragmentTools
 */
public boolean simpleFragments = true;

/** Использовать лимиты для сложных span-запросов */
public boolean useSpanNearQueryLimits = true;

}
