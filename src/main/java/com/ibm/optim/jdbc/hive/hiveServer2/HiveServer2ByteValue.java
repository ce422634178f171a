/*
 * Reads a tinyint column of a HiveServer2 row: HiveServer2Metadata reads the envelope around the
 * field and calls readText for its value.
 */
package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

import java.sql.SQLException;

/**
 * A HiveServer2 tinyint value (type code 165).
 */
public class HiveServer2ByteValue extends HiveServer2Metadata {

	public HiveServer2ByteValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 165, column);
	}

	public HiveServer2ByteValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 165);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// Only Thrift's byte type (3) is taken; readValue checks for the stop byte right after it.
		if (3 != tag) throw badReply(in);
		// The byte is signed, so 0xFF reads as "-1".
		return Byte.toString(in.readByte());
	}
}
