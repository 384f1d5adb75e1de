package com.e1c.base;

/**
 * Which bounds a range includes: the first word is the lower bound, the second the upper.
 */
public enum RangeType {
	InclusiveInclusive,
	InclusiveExclusive,
	ExclusiveInclusive,
	ExclusiveExclusive
}
