/*
 * Only fixes the value's type code; BytesValue does all reading and conversion.
 */
package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 boolean value (type code 151), as the text of its field.
 */
public class HiveServer1BooleanValue extends BytesValue {

	public HiveServer1BooleanValue(HiveStatement2 statement, ColumnType column) {
		// The column's SQL type passes through, while the connection-level constructor, used with
		// no column, passes 0.
		super(statement, 151, column.sqlType);
	}

	public HiveServer1BooleanValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 151, 0);
	}
}
