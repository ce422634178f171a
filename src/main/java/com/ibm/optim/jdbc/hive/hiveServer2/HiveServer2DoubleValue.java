/*
 * Reads a double column of a HiveServer2 row: HiveServer2Metadata reads the envelope around the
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
 * A HiveServer2 double value (type code 166).
 */
public class HiveServer2DoubleValue extends HiveServer2Metadata {

	public HiveServer2DoubleValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 166, column);
	}

	public HiveServer2DoubleValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 166);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// Only Thrift's double type (4) is taken; readValue checks for the stop byte right after
		// it.
		if (4 != tag) throw badReply(in);
		// Double.toString may use exponent form, so 1e10 reads as "1.0E10".
		return Double.toString(in.readDouble());
	}
}
