/*
 * Byte constants for four HiveServer1 calls. Each _CALL is the full Thrift message head built by
 * TypeSignatures.call, and each _REPLY is the bare ASCII name, used to match the name in a reply.
 */
package com.ibm.optim.jdbc.hive.network;

/**
 * The HiveServer1 (ThriftHive) calls as Hive1Session writes them, and the names of their replies.
 */
public final class MessageNames {

	/**
	 * No instances; the class only holds constants.
	 */
	private MessageNames() {
	}

	public static final byte[] EXECUTE_CALL = TypeSignatures.call("execute");
	public static final byte[] EXECUTE_REPLY = TypeSignatures.bytes("execute");
	/**
	 * For example, fetchN gives 14 bytes: the 8-byte head with 6 as its length byte, then the six
	 * name bytes.
	 */
	public static final byte[] FETCH_N_CALL = TypeSignatures.call("fetchN");
	public static final byte[] FETCH_N_REPLY = TypeSignatures.bytes("fetchN");
	public static final byte[] GET_SCHEMA_CALL = TypeSignatures.call("getSchema");
	public static final byte[] GET_SCHEMA_REPLY = TypeSignatures.bytes("getSchema");
	public static final byte[] CLEAN_CALL = TypeSignatures.call("clean");
	public static final byte[] CLEAN_REPLY = TypeSignatures.bytes("clean");
}
