package com.ibm.optim.jdbc.hive.network;

import com.ibm.optim.hiveutil.HiveUtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes requests to the server: big-endian numbers and Thrift fields into a buffer that flush()
 * sends.
 */
public class HiveNetworkConnection {

	public final NetworkClient owner;

	/** The session handle that the server gave, as the first field of a request. */
	public byte[] sessionHandle;

	private final OutputStream output;

	private final ByteArrayOutputStream request = new ByteArrayOutputStream(256);

	HiveNetworkConnection(NetworkClient owner, OutputStream output) {
		this.owner = owner;
		this.output = output;
	}

	public void writeByte(byte b) {
		request.write(b);
	}

	public void writeShort(short v) {
		request.write(v >> 8);
		request.write(v);
	}

	public void writeInt(int v) {
		writeShort((short) (v >> 16));
		writeShort((short) v);
	}

	public void writeLong(long v) {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	public void writeBytes(int length, byte[] bytes) {
		request.write(bytes, 0, length);
	}

	/**
	 * Writes the sequence id that follows the name of a call.
	 */
	public void writeMessageHeader() {
		writeInt(++owner.sequenceId);
	}

	public void writeIntField(short id, int v) {
		writeByte((byte) 8);
		writeShort(id);
		writeInt(v);
	}

	public void writeLongField(short id, long v) {
		writeByte((byte) 10);
		writeShort(id);
		writeLong(v);
	}

	public void writeStringField(short id, String s) throws SQLException {
		byte[] bytes = new byte[s.length() * owner.maxBytesPerChar];
		int length;
		try {
			length = owner.encoder.encode(s, bytes, 0);
		} catch (HiveUtilException e) {
			throw owner.errorFactory.createException(e);
		}
		writeByte((byte) 11);
		writeShort(id);
		writeInt(length);
		writeBytes(length, bytes);
	}

	/**
	 * Sends the request; what is read next is its reply.
	 */
	public void flush() throws SQLException {
		try {
			request.writeTo(output);
			output.flush();
		} catch (IOException e) {
			SQLException failure = owner.errorFactory.createException(6017);
			failure.initCause(e);
			throw failure;
		} finally {
			request.reset();
		}
		owner.baseOffset = 0;
	}
}
