/*
 * Only fixes the value's type code; BytesValue reads the field and converts it.
 */
package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 double value (type code 152), as the text of its field.
 */
public class HiveServer1DoubleValue extends BytesValue {

	public HiveServer1DoubleValue(HiveStatement2 statement, ColumnType column) {
		// The column's SQL type passes through, while the connection-level constructor, which has
		// no column, passes 0.
		super(statement, 152, column.sqlType);
	}

	public HiveServer1DoubleValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 152, 0);
	}
}
