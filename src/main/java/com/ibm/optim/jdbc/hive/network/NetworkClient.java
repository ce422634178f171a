package com.ibm.optim.jdbc.hive.network;

import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hivebase.ConnectionOptions;
import com.ibm.optim.jdbc.hivebase.ConversionOptions;
import com.ibm.optim.jdbc.hivebase.Messages;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * One socket to the server, with the reader of its replies and the writer of its requests.
 */
public class NetworkClient {

	public HiveImplConnection hiveConnection;

	public Messages errorFactory;

	/** Converts the characters of requests and replies in the connection's character set. */
	public ConversionOptions encoder, decoder, converter;

	public int maxBytesPerChar;

	/** 7 or 8 for HiveServer1 (8 when it cleans up a query), 9 for HiveServer2. */
	public int serverLevel;

	/** The sequence id of the last request; its reply must carry the same one. */
	public int sequenceId;

	public int totalBytesRead;

	/** The bytes read since the last request was sent, that is, the position in its reply. */
	public int baseOffset;

	/**
	 * The read timeout in milliseconds that the connection asked for; 0 is none, and then reads
	 * wait in rounds of POLL milliseconds, so that a statement can be cancelled between them.
	 */
	int timeout;

	static final int POLL = 250;

	private final Socket socket;

	private final NetworkPacketReader reader;

	private final HiveNetworkConnection writer;

	/**
	 * Connects to SERVERNAME:PORTNUMBER of the options. serverType (1, 2 or 3) names the protocol
	 * that the client will carry; a positive timeout is the socket's read timeout in milliseconds.
	 */
	public NetworkClient(int serverType, ConnectionOptions options, ConversionOptions context, Messages errorFactory,
			HiveImplConnection connection, int timeout) throws SQLException {
		this.errorFactory = errorFactory;
		hiveConnection = connection;
		encoder = decoder = converter = context;
		maxBytesPerChar = context.maxBytesPerChar();
		String host = options.getProperty("SERVERNAME");
		int port = options.getIntProperty("PORTNUMBER");
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), 1000 * Math.max(0, options.getIntProperty("LOGINTIMEOUT")));
			setTimeout(Math.max(0, timeout));
			reader = new NetworkPacketReader(this, socket.getInputStream());
			writer = new HiveNetworkConnection(this, socket.getOutputStream());
		} catch (IOException | IllegalArgumentException e) {
			close();
			throw errorFactory.createException(6002, new String[] {host + ":" + port, e.toString()});
		}
	}

	public NetworkPacketReader getReader() {
		return reader;
	}

	public HiveNetworkConnection getWriter() {
		return writer;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setTimeout(int milliseconds) throws SocketException {
		timeout = milliseconds;
		socket.setSoTimeout(0 == milliseconds ? POLL : milliseconds);
	}

	/**
	 * Reads the type byte of the next Thrift field of the reply.
	 */
	public byte readFieldType() throws SQLException {
		return reader.readByte();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
	}
}
