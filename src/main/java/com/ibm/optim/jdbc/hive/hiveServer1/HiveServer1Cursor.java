package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 bigint value (type code 159), as the text of its field.
 */
public class HiveServer1Cursor extends BytesValue {

	public HiveServer1Cursor(HiveStatement2 statement, ColumnType column) {
		super(statement, 159, column.sqlType);
	}

	public HiveServer1Cursor(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 159, 0);
	}
}
