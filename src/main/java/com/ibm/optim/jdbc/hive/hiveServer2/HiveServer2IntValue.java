/*
 * Reads an int column of a HiveServer2 row: HiveServer2Metadata reads the envelope around the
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
 * A HiveServer2 int value (type code 161).
 */
public class HiveServer2IntValue extends HiveServer2Metadata {

	public HiveServer2IntValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 161, column);
	}

	public HiveServer2IntValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 161);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// Only Thrift's i32 type (8) is taken; readValue checks for the stop byte right after it.
		if (8 != tag) throw badReply(in);
		// Gives plain decimal text, such as "-7".
		return Integer.toString(in.readInt());
	}
}
