package com.e1c.lucene.document;

import com.e1c.core.math.BigNum;
import com.e1c.core.math.NormDecimal;
import com.e1c.lucene.query.BigDecimalRangeQuery;
import com.e1c.meta.Dto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.PointInSetQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * <p>The field is designed to work with values of type {@link java.math.BigDecimal}. The values are serialized 
 * in fixed size of {@link #BYTES}. The fixed size of the storage of the values is achieved by rounding when serialization.<br>
 * The {@link #MantissaPrecision} variable defines the number of digits-mantissas. The current value is <b>35</b>.
 * The value is the maximum possible value under which the serialization fits into the specified size of {@link #BYTES}.</p>
 * 
 * <p>The {@link #Epsilone}, {@link #MantissaMaxValue} and {@link #MantissaMinValue} define the smallest and
 * largest values that can be accurately serialized and deserialized.</p>
 *
 * <p>The values are sortable as a termporary value.</p>
 *
 * <p>When the index growth is estimate, then you should use a value of {@link #BYTES}.</p>
 */
public class BigDecimalPoint extends Field {
    
	/**
	 * The total number of bytes of storage. Each dimension will be stored in the serialized form as {@link #BYTES} bytes.
	 */
    public static final int BYTES = 16;
    
    /**
     * The largest value among those accurately serialized and deserialized.<br>
     * <b>99999999999999999999999999999999999</b>
     */
    public static final BigInteger MantissaMaxValue
    	= BigInteger.TEN.pow(35).subtract(BigInteger.ONE);

    /**
     * The smallest value among those accurately serialized and deserialized.<br>
     * <b>-99999999999999999999999999999999999</b>
     */
    public static final BigInteger MantissaMinValue
    	= MantissaMaxValue.negate();

    /**
     * The precision of the mantissa. The number of digits of a mantissa are used for serialization and deserialization.<br>
     * The value is <b>35</b>.
     */
    public static final int MantissaPrecision = BigNum.digitCount(MantissaMaxValue);

    /**
     * The context for rounding values when serialization and deserialization.<br>
     * The maximum length of the mantissa is {@link #MantissaPrecision}.<br>
     * The rounding mode is {@link java.math.RoundingMode#HALF_EVEN}.
     */
    public static final MathContext MantissaMathContext
        = new MathContext(MantissaPrecision, RoundingMode.HALF_EVEN);
	
    /**
     * The smallest value excluding <b>0.0</b> for all values accurately serialized 
     * and deserialized.<br>
     * In other words, between <b>0.0</b> and the next value on the right (
     * greater than <b>0.0</b>) there must be no other values that are 
     * exactly serialized and deserialized.<br>
     * The value is <b>1.00000000000000000000000000000000000E-35</b>
     */
	public static final BigDecimal Epsilone = BigDecimal.ONE.divide(BigDecimal.TEN.pow(35));

	/// IMPLEMENTATION

	protected static final short EXP_CAPACITY = 63; // 6 bits

	/**
	 * Frozen so the dimension settings cannot change after the field is built.
	 */
	private static BigDecFieldType getType(int numDims) {
		BigDecFieldType type = new BigDecFieldType();
		type.setDimensions(numDims, BigDecimalPoint.BYTES);
		type.freeze();
		return type;
	}

	public void setBigDecimalValues(BigDecimal... point) {
		// The dimension count is fixed by the constructor. New values must supply the same number.
		if (type.pointDimensionCount() != point.length) {
			throw new IllegalArgumentException("this field (name=" + name + ") uses " + type.pointDimensionCount() + " dimensions; cannot change to (incoming) " + point.length + " dimensions");
		}

		fieldsData = BigDecimalRangeQuery.pack(point);
	}

	public void setBytesValue(BytesRef bytes) {
		throw new IllegalArgumentException("cannot change value type from BigDecimal to BytesRef");
	}

	public Number numericValue() {
		if (type.pointDimensionCount() != 1) {
			throw new IllegalStateException("this field (name=" + name + ") uses " + type.pointDimensionCount() + " dimensions; cannot convert to a single numeric value");
		}
		
		BytesRef bytes = (BytesRef) fieldsData;
		assert bytes.length == BYTES;
		return decodeDimension(bytes.bytes, bytes.offset);
	}

	public BigDecimalPoint(String name, BigDecimal... point) {
		super(name, BigDecimalRangeQuery.pack(point), getType(point.length));
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(getClass().getSimpleName());
		result.append(" <");
		result.append(name);
		result.append(':');

		BytesRef bytes = (BytesRef) fieldsData;
		// Dimension i occupies BYTES bytes starting at offset + i * BYTES.
		for (int dimension = 0; dimension < type.pointDimensionCount(); dimension++) { 
			if (dimension > 0) {
				result.append(',');
			}
			result.append(decodeDimension(bytes.bytes, bytes.offset + dimension * BYTES));
		}

		result.append('>');
		return result.toString();
	}

	public static void encodeDimension(BigDecimal value, byte[] dest, int offset) {
		fromBigDecimal(value, dest, offset);
	}

	public static BigDecimal decodeDimension(byte[] value, int offset) {
		return toBigDecimal(value, offset);
	}

	public static Query newSetQuery(String field, final BigDecimal... values) {

		// Don't unexpectedly change the user's incoming values array:
		final BigDecimal[] sortedValues = values.clone();
		// PointInSetQuery expects its values in sorted order. The array is sorted by BigDecimal
		// order.
		Arrays.sort(sortedValues);

		final BytesRef encoded = new BytesRef(new byte[BigDecimalPoint.BYTES]);

		return new PointInSetQuery(field, 1, BigDecimalPoint.BYTES, new PointInSetQuery.Stream() {
			int upto;

			@Override
			public BytesRef next() {
				if (upto == sortedValues.length) {
					return null;
				} else {
					// The single buffer is overwritten on every call, so each returned BytesRef is
					// valid only until the next call. An empty array yields null at once.
					BigDecimalPoint.encodeDimension(sortedValues[upto], encoded.bytes, 0);
					upto++;
					return encoded;
				}
			}
		}) {
			@Override
			protected String toString(byte[] value) {
				assert value.length == BigDecimalPoint.BYTES;
				return BigDecimalPoint.decodeDimension(value, 0).toString();
			}
		};
	}

	public static BigDecimal getEpsilone(BigDecimal v) {
		return getEpsilone(NormDecimal.of(v));
	}

	/**
	 * For zero the step is 1E-35. For exp > 0 the scale shrinks by exp, so exp 3 gives 1E-32.
	 */
	public static BigDecimal getEpsilone(NormDecimal v) {
		if (BigDecimal.ZERO.compareTo(v) == 0) {
			return new BigDecimal(BigInteger.ONE, MantissaPrecision);
		}
		int exp = v.exp();
		return new BigDecimal(BigInteger.ONE, exp > 0 ? MantissaPrecision - exp : MantissaPrecision);
	}

	public static BytesRef fromBigDecimal(BigDecimal v) {
		byte[] result = new byte[BYTES];
		fromBigDecimal(v, result, 0);
		return new BytesRef(result);
	}

    /**
     * Rounds to 35 significant digits (HALF_EVEN) first, so the padded mantissa always fits in the
     * 15 bytes after the header byte (10^35 is below 2^119).
     */
    public static byte[] fromBigDecimal(BigDecimal origin, byte[] buf, int offset) {
        origin = origin.round(MantissaMathContext);
        NormDecimal norm = 
        	new NormDecimal(origin, MantissaMathContext);
        
        // FORM DECIMAL COMPONENTS
        BigInteger man = norm.unscaledValue();
        int exp = norm.exp();
        byte prefix;
        boolean minus = man.signum() < 0;
        // Prefixes order the sign and exponent groups: 0 is negative with exp > 0, 1 is the other
        // negatives and zero, 2 is positive with exp < 0, 3 is positive with exp >= 0. Negative
        // groups store a reversed exponent so a larger magnitude sorts first. For example, exp 5
        // is stored as 64 - 5 = 59.
        if (minus) {
        	if (exp > 0) {
        		prefix = 0;
        		exp = EXP_CAPACITY + 1 - exp;
        	}
        	else {
             	prefix = 1;
            	exp = -exp;
        	}
        }
        else if (exp < 0) {
    		// Maps exp -64..-1 to 0..63, so -1 is stored as 63 and sorts above -2 (stored as 62).
    		prefix = 2;
    		exp = EXP_CAPACITY + 1 + exp;
        }
        else {
        	prefix = 3;
        	// Zero is stored as prefix 1 with the top exponent 63 and mantissa 0. This places it
        	// after every negative value and before every positive one. It returns early, skipping
        	// the range check and the padding.
        	if (man.equals(BigInteger.ZERO)) {
        		prefix = 1;
        		exp = EXP_CAPACITY;
        		return serializeBigDecimal_128Bit(prefix, man, exp, buf, offset);
        	}
        }
        // Only exponents that fit the 6 header bits are accepted, so values too large or too small
        // in magnitude throw instead of wrapping.
        if (exp < 0 || exp > EXP_CAPACITY) {
        	throw new NumberFormatException("The exponent must be in range [0; " + EXP_CAPACITY + "].");
        }
        
        // RANK DIFFERENCE PATH
        int decShift = MantissaPrecision - norm.digitCount();
        // Padding every mantissa to exactly 35 digits means that, within one prefix and exponent,
        // bytes compare in the same order as magnitude. For example, 12 and 120 with equal
        // exponent must not differ only in digit count.
        if (decShift > 0) { // mantissa is shorter than the max precision,
        	// so pad it with zeros on the right
    		man = man.multiply(BigInteger.TEN.pow(decShift));
    		assert MantissaPrecision - BigNum.digitCount(man) == 0;
        }
        
        // SERIALIZATION 
        return serializeBigDecimal_128Bit(prefix, man, exp, buf, offset);
    }

    protected static byte[] serializeBigDecimal_128Bit(byte prefix, BigInteger man, int exp, byte[] buf, int offset) {
    	NumericUtils.bigIntToSortableBytes(man, BYTES - 1, buf, offset + 1);
    	// exp must already be within 0..63, or it would overwrite the prefix bits. Prefix 3 makes
    	// the byte negative as a Java byte, but Lucene compares point bytes unsigned, so it still
    	// sorts last.
    	exp |= (prefix << 6); 
    	buf[offset] = (byte) exp;
    	return buf;
    }

    public static BigDecimal toBigDecimal(BytesRef br) {
    	return toBigDecimal(br.bytes, br.offset);
    }
    
    public static BigDecimal toBigDecimal(byte[] buf, int offset) {
        
        int exp;
        BigDecimalBinaryParts parts = deserializeBigDecimal_128Bit(buf, offset);
        byte prefix = parts.prefix;
        exp = parts.exp;
        BigInteger man = parts.mantissa;
        
        // Each case inverts the exponent mapping chosen for the same prefix when encoding. For
        // prefix 2, stored 63 gives back -(64 - 63) = -1.
        switch (prefix) {
        	case 0x00: 
        		exp = EXP_CAPACITY + 1 - exp;
        		break;
        	case 0x01:
        		exp = -exp;
        		break;
        	case 0x02:
        		exp = -(EXP_CAPACITY + 1 - exp);
        		break;
        	case 0x03:
         		break;
        	default: throw new NumberFormatException();
        }
        
        return NormDecimal.restore(man, exp);
    }

    @Dto
    protected static class BigDecimalBinaryParts {
		byte prefix;
		public int exp;
    	BigInteger mantissa;
    }

    protected static BigDecimalBinaryParts deserializeBigDecimal_128Bit(byte[] buf, int offset) {

    	BigDecimalBinaryParts result = new BigDecimalBinaryParts();
    	// The masks split the header byte into the 2-bit prefix (0..3) and the 6-bit exponent.
    	result.prefix = (byte) ((buf[offset] & 0xC0) >> 6);
        result.exp = (buf[offset] & 0x3F);
        result.mantissa = NumericUtils.sortableBytesToBigInt(buf, offset + 1, BYTES - 1);
        return result;
    }
}
