/*
 * An empty generic base whose type parameter is bound to its own subclass type.
 */
package com.e1c.lucene.analysis;

public class AnalyzerComponents<TDerived extends AnalyzerComponents<TDerived>> 
{
}
