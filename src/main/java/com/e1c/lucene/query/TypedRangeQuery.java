/*
 * Abstract point range query that keeps the typed bound arrays next to the packed bytes handed to
 * PointRangeQuery. The lower array's length sets the number of dimensions.
 */
package com.e1c.lucene.query;

import java.util.Arrays;
import java.util.Objects;

import org.apache.lucene.search.PointRangeQuery;

public abstract class TypedRangeQuery<TPoint> extends PointRangeQuery implements ICanReplaceField {

	protected final TPoint typedLowerPoint[];
	protected final TPoint typedUpperPoint[];

	protected TypedRangeQuery(String field, TPoint[] typedLowerPoint, TPoint[] typedUpperPoint, byte[] lowerPoint,
			byte[] upperPoint) {
		super(field, lowerPoint, upperPoint, typedLowerPoint.length);
		// super already reads typedLowerPoint.length, so a null lower array fails there first.
		this.typedLowerPoint = Objects.requireNonNull(typedLowerPoint);
		this.typedUpperPoint = Objects.requireNonNull(typedUpperPoint);
	}

	public Class<?> getRangeType() {
		return typedLowerPoint[0].getClass();
	}

	public TPoint [] getTypedLowerPoint() {
		// The getters return shallow copies, so callers cannot replace the stored bounds, though
		// the elements are shared.
		return Arrays.copyOf(typedLowerPoint, typedLowerPoint.length);
	}

	public TPoint [] getTypedUpperPoint() {
		return Arrays.copyOf(typedUpperPoint, typedUpperPoint.length);
	}

}
