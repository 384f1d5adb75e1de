/*
 * Encodes numbers through Lucene's NumericUtils into fixed-width bytes whose unsigned order
 * follows numeric order, and decodes them from a BytesRef's offset. Each type has one method that
 * allocates a new array and one that writes into a caller's buffer at an offset, which must have
 * room for the full width. BigDecimal work is passed on to BigDecimalPoint.
 */
package com.e1c.lucene.query;

import com.e1c.lucene.document.BigDecimalPoint;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

public class SortableBytes {

	public static BytesRef fromInt(int v){
		byte[] b = new byte[Integer.BYTES];
		BytesRef r = new BytesRef(b);
		fromInt(v, b, 0);
		return r;
	}

	public static byte [] fromInt(int v, byte[] buf, int offset){
		NumericUtils.intToSortableBytes(v, buf, offset);
		return buf;
	}
	/**
	 * Reads four bytes from the offset and ignores the length, so an encoded int must sit there.
	 */
	public static int toInt(BytesRef br){
		return NumericUtils.sortableBytesToInt(br.bytes, br.offset);
	}

	public static BytesRef fromLong(long v){
		byte[] b = new byte[Long.BYTES];
		BytesRef r = new BytesRef(b);

		fromLong(v, b, 0);
		return r;
	}

	public static byte [] fromLong(long v, byte[] buf, int offset){
		NumericUtils.longToSortableBytes(v, buf, offset);
		return buf;
	}
	public static long toLong(BytesRef br){
		return NumericUtils.sortableBytesToLong(br.bytes, br.offset);
	}


	/**
	 * The double is first mapped to a sortable long, so it takes eight bytes and -1.5 sorts below
	 * 0.0.
	 */
	public static BytesRef fromDouble(double v){
		byte[] b = new byte[Long.BYTES];
		BytesRef r = new BytesRef(b);

		fromDouble(v, b, 0);
		return r;
	}

	public static byte [] fromDouble(double v, byte[] buf, int offset){
		long l = NumericUtils.doubleToSortableLong(v);
		fromLong(l, buf, offset);
		return buf;
	}
	public static double toDouble(BytesRef br){
		long l = NumericUtils.sortableBytesToLong(br.bytes, br.offset);
		return NumericUtils.sortableLongToDouble(l);
	}

	/**
	 * A fixed sixteen-byte width is used, so the value must fit in sixteen bytes.
	 */
	public static BytesRef fromBigInt(BigInteger v){
		byte[] b = new byte[Long.BYTES * 2];
		fromBigInt(v, b, 0);
		return new BytesRef(b);
	}


	public static byte [] fromBigInt(BigInteger v, byte[] buf, int offset){
		NumericUtils.bigIntToSortableBytes(v, Long.BYTES * 2, buf, offset);
		return buf;
	}
	/**
	 * Unlike the other decoders this one reads the BytesRef length, which should be the sixteen
	 * bytes fromBigInt writes.
	 */
	public static BigInteger toBigInt(BytesRef br){
		return NumericUtils.sortableBytesToBigInt(br.bytes, br.offset, br.length);
	}


	public static BytesRef fromBigDecimal(BigDecimal v) {
		return BigDecimalPoint.fromBigDecimal(v);
	}

	public static byte [] fromBigDecimal(BigDecimal origin, byte[] buf, int offset) {
		return BigDecimalPoint.fromBigDecimal(origin, buf, offset);
	}

	public static BigDecimal toBigDecimal(BytesRef br){
		return BigDecimalPoint.toBigDecimal(br.bytes, br.offset);
	}

	public static BigDecimal toBigDecimal(byte buf[], int offset){
		return BigDecimalPoint.toBigDecimal(buf, offset);
	}

}
