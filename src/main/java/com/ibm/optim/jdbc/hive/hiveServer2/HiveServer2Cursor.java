/*
 * Reads a bigint column of a HiveServer2 row: HiveServer2Metadata reads the envelope around the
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
 * A HiveServer2 bigint value (type code 162).
 */
public class HiveServer2Cursor extends HiveServer2Metadata {

	public HiveServer2Cursor(HiveStatement2 statement, ColumnType column) {
		super(statement, 162, column);
	}

	public HiveServer2Cursor(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 162);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// Only Thrift's i64 type (10) is taken; readValue checks for the stop byte right after it.
		if (10 != tag) throw badReply(in);
		// Gives plain decimal text, such as "-42".
		return Long.toString(in.readLong());
	}
}
