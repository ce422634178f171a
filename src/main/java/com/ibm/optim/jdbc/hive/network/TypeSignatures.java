package com.ibm.optim.jdbc.hive.network;

import java.nio.charset.StandardCharsets;

/**
 * The byte strings of the HiveServer2 protocol: the heads of the requests the driver writes, the
 * names of the replies it reads, and Hive's type names.
 */
public final class TypeSignatures {

	private TypeSignatures() {
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The head of a Thrift call: strict binary version 1 with message type CALL, then the name.
	 */
	static byte[] call(String name) {
		byte[] head = new byte[8 + name.length()];
		head[0] = (byte) 0x80;
		head[1] = 1;
		head[3] = 1;
		head[7] = (byte) name.length();
		System.arraycopy(bytes(name), 0, head, 8, name.length());
		return head;
	}

	// TCLIService calls, as HiveStatementProtocol writes and reads them
	public static final byte[] OPEN_SESSION_REQUEST = call("OpenSession");
	public static final byte[] OPEN_SESSION_RESPONSE = bytes("OpenSession");
	public static final byte[] EXECUTE_REQUEST = call("ExecuteStatement");
	public static final byte[] EXECUTE_RESPONSE = bytes("ExecuteStatement");
	public static final byte[] CLOSE_OPERATION_REQUEST = call("CloseOperation");
	public static final byte[] CLOSE_OPERATION_RESPONSE = bytes("CloseOperation");
	public static final byte[] SCHEMA_REQUEST = call("GetResultSetMetadata");
	public static final byte[] SCHEMA_RESPONSE = bytes("GetResultSetMetadata");
	public static final byte[] FETCH_REQUEST = call("FetchResults");
	public static final byte[] FETCH_RESPONSE = bytes("FetchResults");
	public static final byte[] INFO_REQUEST = call("GetInfo");
	public static final byte[] INFO_RESPONSE = bytes("GetInfo");

	// The calls of a Hadapt server that HiveServer2 does not have
	public static final byte[] RELEASE_REQUEST = call("ReleaseOperation");
	public static final byte[] RELEASE_RESPONSE = bytes("ReleaseOperation");
	public static final byte[] BIND_REQUEST = call("BindOperation");
	public static final byte[] BIND_RESPONSE = bytes("BindOperation");

	/** SASL START with the mechanism PLAIN, then the status OK that precedes the credentials. */
	public static final byte[] SASL_PLAIN_START = {1, 0, 0, 0, 5, 'P', 'L', 'A', 'I', 'N', 2};

	// Hive's type names
	public static final byte[] STRING = bytes("string");
	public static final byte[] INTEGER = bytes("int");
	public static final byte[] BIGINT = bytes("bigint");
	public static final byte[] SMALLINT = bytes("smallint");
	public static final byte[] BOOLEAN = bytes("boolean");
	public static final byte[] TINYINT = bytes("tinyint");
	public static final byte[] DOUBLE = bytes("double");
	public static final byte[] FLOAT = bytes("float");
	public static final byte[] TIMESTAMP = bytes("timestamp");
	public static final byte[] BINARY = bytes("binary");
	public static final byte[] VARCHAR = bytes("varchar");
	public static final byte[] CHAR = bytes("char");
	public static final byte[] DECIMAL = bytes("decimal");
	public static final byte[] DATE = bytes("date");
	public static final byte[] NULL = bytes("null");
	/** HiveServer1's name for the type of a NULL literal. */
	public static final byte[] VOID_NULL = bytes("void");

	/** The type names in the order of TCLIService's TTypeId. */
	public static final byte[][] TYPE_NAMES = {BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DOUBLE, STRING,
		TIMESTAMP, BINARY, bytes("array"), bytes("map"), bytes("struct"), bytes("uniontype"), bytes("user_defined"),
		DECIMAL, NULL, DATE, VARCHAR, CHAR, bytes("interval_year_month"), bytes("interval_day_time")};

	/** The type qualifier that carries the length of a varchar or char column. */
	public static final byte[] LENGTH_QUALIFIER = bytes("characterMaximumLength");

	/** How HiveServer1 writes a null value in a row, for every type. */
	public static final byte[] NULL_MARKER = bytes("NULL");
	public static final byte[] NULL_BOOLEAN_MARKER = NULL_MARKER;
}
