package com.e1c.lucene.search;

import com.e1c.meta.Dto;

/** Эрэлка (Единица выдачи поиска по полному тексту) */
@Dto
public class ResultItem {

public int readerIndex;

public int readerBase;

/**
 * Идентификатор документа Lucene в фиде.
 * Именно по этому идентификатору нужно возвращаться на источники полей
 */
public int docNum;

/** Оценка соответствия документа данному запросу. Может быть нулевой или отрицательной */
public float docScore;

/** Загруженные с документом поля */
public PreloadFields doc;

/** Заголовок эрэлки (контента) */
public String title;

/** Заголовок был сгенерирован */
public boolean generatedTitle;

/** Короткие выдержки текста, относящиеся к запросу */
public CharSequence[] shortFragments;

/** Длинные выдержки текста, относящиеся к запросу */
public CharSequence[] longFragments;

}
