package com.e1c.lucene.search;

import org.apache.lucene.index.IndexReader;

/** Ссылка на конкретный документ, находящийся в конкретном индексе */
public interface IDocRef {

public int docNum();
public IndexReader getReader();

}
