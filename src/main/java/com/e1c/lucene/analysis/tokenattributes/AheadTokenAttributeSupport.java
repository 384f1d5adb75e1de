package com.e1c.lucene.analysis.tokenattributes;

/**
 * marker interface,
 * independednt from AheadTokenAttribute for no any dependency
 */
public interface AheadTokenAttributeSupport {

}
