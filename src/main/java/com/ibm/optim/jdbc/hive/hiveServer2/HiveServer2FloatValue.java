/*
 * Reads a float column of a HiveServer2 row: HiveServer2Metadata reads the envelope around the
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
 * A HiveServer2 float (sent as a double) value (type code 167).
 */
public class HiveServer2FloatValue extends HiveServer2Metadata {

	public HiveServer2FloatValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 167, column);
	}

	public HiveServer2FloatValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 167);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// The value comes as Thrift's double type (4); readValue checks for the stop byte right
		// after it.
		if (4 != tag) throw badReply(in);
		// Narrowing first drops double noise, so 0.30000000000000004 reads as "0.3".
		return Float.toString((float) in.readDouble());
	}
}
