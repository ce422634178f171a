/*
 * Reads a HiveServer2 smallint column value. Both constructors pass the type code 163 to
 * HiveServer2Metadata, and readText accepts only a field tagged 6, turning its 16-bit number into
 * decimal text.
 */
package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hive.PacketReader;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

import java.sql.SQLException;

/**
 * A HiveServer2 smallint value (type code 163).
 */
public class HiveServer2Parameters extends HiveServer2Metadata {

	public HiveServer2Parameters(HiveStatement2 statement, ColumnType column) {
		super(statement, 163, column);
	}

	public HiveServer2Parameters(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 163);
	}

	@Override
	protected String readText(PacketReader in, byte tag) throws SQLException {
		// The tag is checked before reading, since any other tag means the reply holds no short at
		// this point.
		if (6 != tag) throw badReply(in);
		return Short.toString(in.readShort());
	}
}
