package com.ibm.optim.hiveutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A byte buffer that grows as it is written and is read back as a stream.
 */
public class StreamBuffer {

	private byte[] bytes = new byte[4096];

	private int position;

	private void ensureCapacity(int needed) throws HiveUtilException {
		if (needed < 0) throw new HiveUtilException("The buffer cannot grow past " + Integer.MAX_VALUE + " bytes");
		if (needed > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(needed, (int) Math.min(Integer.MAX_VALUE - 8, 2L * bytes.length)));
	}

	/**
	 * Empties the buffer; release also gives back the memory of a buffer that has grown.
	 */
	public void reset(boolean release) throws HiveUtilException {
		position = 0;
		if (release && bytes.length > 4096) bytes = new byte[4096];
	}

	/** The number of bytes written, where the next one goes. */
	public int getPosition() {
		return position;
	}

	public void write(byte[] b, int offset, int length) throws HiveUtilException {
		ensureCapacity(position + length);
		System.arraycopy(b, offset, bytes, position, length);
		position += length;
	}

	/** Writes b at index, which may be the end of the buffer, so that it is then one byte longer. */
	public void putByte(int index, byte b) throws HiveUtilException {
		ensureCapacity(index + 1);
		bytes[index] = b;
		if (index >= position) position = index + 1;
	}

	public void writeInt(int v) throws HiveUtilException {
		ensureCapacity(position + 4);
		for (int shift = 24; shift >= 0; shift -= 8) bytes[position++] = (byte) (v >> shift);
	}

	public void writeLong(long v) throws HiveUtilException {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	/** The bytes written so far. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes, 0, position);
	}
}
