package com.e1c.lucene.search;

import java.util.HashMap;

import org.apache.lucene.index.IndexableField;

/** Хранилище загруженных полей документов */
public class PreloadFields extends HashMap<String, IndexableField> {

}
