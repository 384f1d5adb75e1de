/*
 * Pairs a document reference with one field name, both fixed at construction.
 */
package com.e1c.lucene.search;

public class DocContentRef {

public final IDocRef docRef;
public final String fieldName;

public DocContentRef(IDocRef docRef, String fieldName) {
  this.docRef = docRef;
  this.fieldName = fieldName;
}

}
