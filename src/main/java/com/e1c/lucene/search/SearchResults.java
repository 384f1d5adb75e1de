package com.e1c.lucene.search;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.core.collection.En;
import com.e1c.lucene.search.rewriters.IPerQueryTermsCounter;
import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

import java.io.Closeable;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/** Данные результата поиска по полному тексту.
 *
 * Реализация {@link Closeable} предполагается на случай получения {@link #results} как {@link CloseableEnumeration}
 */
@Dto
public class SearchResults implements Closeable {

public Query query = null;
public int nSkip = 0;
public int nTake = 0;
public TopDocs topDocs = null;
public ScoreDoc lastHit = null;

/**
 * Общее количество документов, удовлетворющих условиям поиска.
 *
 * @see #timeExceeded
 */
public int numDocs;

/**
 * Время поиска превышено до конца сбора результатов.
 *
 * @see #numDocs
 */
public boolean timeExceeded = false;


/** Длительность выполнения запроса, мсек */
public long durationMillis = 0;

/** Подсчётчик терминов */
@Nullable public IPerQueryTermsCounter termsCounter = null;

/** Результаты поиска --- эрэлки */
public CloseableEnumeration<ResultItem> results = En.empty();

@Override public void close() {
  if(results != null) results.close();
  }

}
