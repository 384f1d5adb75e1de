package com.e1c.core.text;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Reads a part of a text from encoded bytes.
 */
public final class DecodedText {

	/** A source of bytes, such as {@code InputStream::read}. */
	@FunctionalInterface
	public interface IByteSource {

		/** Reads at most {@code len} bytes into {@code buf} at {@code off}; answers their count, or -1 at the end. */
		int read(byte[] buf, int off, int len) throws IOException;
	}

	private DecodedText() {
	}

	/**
	 * Decodes the bytes of the source and appends to {@code out} the chars from
	 * {@code charsOffset}, at most {@code charsLength} of them. Reads no more bytes
	 * than that needs.
	 * @param buffer the buffer for the bytes read
	 */
	public static void readText(IByteSource source, StringBuilder out, int charsOffset, int charsLength,
			CharsetDecoder decoder, byte[] buffer) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(buffer, 0, 0);
		CharBuffer chars = CharBuffer.allocate(buffer.length);
		int skip = charsOffset;
		int left = charsLength;
		boolean eof = false;
		decoder.reset();
		while (left > 0) {
			if (!eof) {
				in.compact();
				int n = source.read(buffer, in.position(), in.remaining());
				if (n < 0) {
					eof = true;
				} else {
					in.position(in.position() + n);
				}
				in.flip();
			}
			CoderResult result = decoder.decode(in, chars, eof);
			if (result.isError()) {
				result.throwException();
			}
			boolean done = eof && result.isUnderflow() && decoder.flush(chars).isUnderflow();
			chars.flip();
			int n = Math.min(skip, chars.remaining());
			chars.position(chars.position() + n);
			skip -= n;
			n = Math.min(left, chars.remaining());
			out.append(chars, 0, n);
			left -= n;
			chars.clear();
			if (done) {
				break;
			}
		}
	}
}
