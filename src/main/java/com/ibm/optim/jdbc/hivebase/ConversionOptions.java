package com.ibm.optim.jdbc.hivebase;

import com.ibm.optim.hiveutil.ConversionException;
import com.ibm.optim.hiveutil.HiveUtilException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The character set of a connection, and the conversions between its bytes and characters.
 */
public class ConversionOptions {

	public final Charset charset;

	private final CharsetDecoder decoder;

	/** The bytes of an unfinished character, kept from one convert() to the next. */
	private byte[] pending = new byte[0];

	public ConversionOptions(Charset charset) {
		this.charset = charset;
		decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public int maxBytesPerChar() {
		return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
	}

	/**
	 * Writes the bytes of s into target at offset; returns their count.
	 */
	public int encode(String s, byte[] target, int offset) throws HiveUtilException {
		byte[] bytes = s.getBytes(charset);
		if (bytes.length > target.length - offset) throw new HiveUtilException("The text does not fit its buffer");
		System.arraycopy(bytes, 0, target, offset, bytes.length);
		return bytes.length;
	}

	public int encode(char[] chars, int start, int count, byte[] target, int offset) throws HiveUtilException {
		return encode(new String(chars, start, count), target, offset);
	}

	public String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, charset);
	}

	/**
	 * Starts the conversion of a new text with convert().
	 */
	public void reset() {
		decoder.reset();
		pending = new byte[0];
	}

	/**
	 * Converts length bytes of a text that may come in several parts into target at targetOffset;
	 * returns the count of characters. The bytes of a character that is split between two parts
	 * are kept for the next part; end marks the last one.
	 */
	public int convert(byte[] bytes, int offset, int length, char[] target, int targetOffset, int targetLength, boolean end)
			throws ConversionException {
		ByteBuffer in = ByteBuffer.allocate(pending.length + length);
		in.put(pending).put(bytes, offset, length).flip();
		CharBuffer out = CharBuffer.wrap(target, targetOffset, target.length - targetOffset);
		CoderResult result = decoder.decode(in, out, end);
		if (end && !result.isOverflow()) result = decoder.flush(out);
		if (result.isOverflow()) throw new ConversionException("The text is longer than its buffer");
		pending = new byte[in.remaining()];
		in.get(pending);
		return out.position() - targetOffset;
	}
}
