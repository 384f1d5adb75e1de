package com.e1c.lucene.search;

import com.e1c.fts.api.search.DocNum;
import com.e1c.meta.Dto;

/** Документ, идентифицированный индексом многократортного читателя индексов */
@Dto
public class MultiReaderDocNum extends DocNum {

/** Позиция документа в наборе hits */
public final int docHit;

public MultiReaderDocNum(int readerIndex, int docNum, int docHit) {
  super(readerIndex, docNum);
  this.docHit = docHit;
  }

}
