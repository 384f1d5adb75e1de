/*
 * Helpers that turn a Lucene BytesRef into a byte array, a UTF-8 string or a bracketed,
 * space-separated hex dump, and print such dumps one per line; a null reference gives an empty
 * array, null or "[]".
 */
package com.e1c.lucene.document;

import com.e1c.core.text.Str;
import com.e1c.meta.PassNull;

import java.io.PrintStream;

import org.apache.lucene.util.BytesRef;

public class BytesRefTools {
	
	public static byte[] getBytes(BytesRef br) {
		if (br == null) {
			return new byte[0];
		}
		// When the reference spans its whole backing array, that array itself is returned without
		// a copy, so later writes to the result also change the BytesRef.
		if (br.offset == 0 && br.length == br.bytes.length) {
			return br.bytes;
		}
		byte[] out = new byte[br.length];
		System.arraycopy(br.bytes, br.offset, out, 0, out.length);
		return out;
	}

	@PassNull
	public static String utf8ToString(BytesRef br) {
		if (br == null || br.bytes == null) {
			return null;
		}
		return br.utf8ToString();
	}

	public static String toHexString(BytesRef br) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		if (br != null && br.bytes != null) {
			int end = br.offset + br.length;
			for (int i = br.offset; i < end; i++) {
				if (i > br.offset) {
					sb.append(' ');
				}
				// Masking with 0xFF keeps each byte in 0 to 255, so a byte of -1 prints as ff
				// rather than as a sign-extended negative int.
				sb.append(Str.padLeft(Integer.toHexString(br.bytes[i] & 0xFF), '0', 2));
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public static void println(BytesRef[] refs) {
		println(System.out, refs);
	}

	public static void println(PrintStream stream, BytesRef[] refs) {
		for (BytesRef r : refs) {
			stream.println(toHexString(r));
		}
	}
}
