package com.ibm.optim.jdbc.hive.network;

import com.ibm.optim.jdbc.hive.PacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

/**
 * Reads the server's replies from the socket.
 */
public class NetworkPacketReader extends PacketReader {

	public NetworkPacketReader(NetworkClient wire, InputStream in) {
		this.wire = wire;
		input = in;
		charCount = 0;
		buffer = new byte[16384];
	}

	/**
	 * Moves the unread bytes to the front of the buffer, then reads from the socket until n more
	 * bytes are there or the buffer is full. The buffer array itself is never replaced.
	 */
	@Override
	public void ensureAvailable(int n) throws SQLException {
		int unread = limit - position;
		System.arraycopy(buffer, position, buffer, 0, unread);
		position = 0;
		limit = unread;
		int wanted = Math.min(unread + n, buffer.length);
		try {
			while (limit < wanted) {
				int count;
				try {
					count = input.read(buffer, limit, buffer.length - limit);
				} catch (SocketTimeoutException e) {
					// a round of a read without timeout goes on, unless the timeout was changed to cancel it
					if (0 == wire.timeout && NetworkClient.POLL == wire.getSocket().getSoTimeout()) continue;
					throw e;
				}
				if (count < 0) throw new IOException("The server closed the connection");
				limit += count;
				wire.totalBytesRead += count;
				wire.baseOffset += count;
			}
		} catch (IOException e) {
			SQLException failure = wire.errorFactory.createException(6017);
			failure.initCause(e);
			throw failure;
		}
	}
}
