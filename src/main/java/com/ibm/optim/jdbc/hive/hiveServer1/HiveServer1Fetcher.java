package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 timestamp value (type code 157), as the text of its field.
 */
public class HiveServer1Fetcher extends BytesValue {

	public HiveServer1Fetcher(HiveStatement2 statement, ColumnType column) {
		super(statement, 157, column.sqlType);
	}

	public HiveServer1Fetcher(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 157, 0);
	}
}
