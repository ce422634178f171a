/*
 * Reads a boolean column of a HiveServer2 row: HiveServer2Metadata reads the value's envelope and
 * calls readText for the field itself.
 */
package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

import java.sql.SQLException;

/**
 * A HiveServer2 boolean value (type code 164).
 */
public class HiveServer2BooleanValue extends HiveServer2Metadata {

	public HiveServer2BooleanValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 164, column);
	}

	public HiveServer2BooleanValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 164);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// Only Thrift's bool type (2) is taken, and readText must consume just that byte, because
		// readValue next expects the struct's stop byte.
		if (2 != tag) throw badReply(in);
		// Any nonzero byte reads as true.
		return Boolean.toString(0 != in.readByte());
	}
}
