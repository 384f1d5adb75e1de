/*
 * Ahead-token attribute implementation; all offset storage comes from AroundTokensAttributeImpl.
 */
package com.e1c.lucene.analysis.tokenattributes;

public class AheadTokenAttributeImpl extends AroundTokensAttributeImpl 
{

}
