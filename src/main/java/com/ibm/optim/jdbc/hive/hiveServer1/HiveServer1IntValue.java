package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 int value (type code 150), as the text of its field.
 */
public class HiveServer1IntValue extends BytesValue {

	public HiveServer1IntValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 150, column.sqlType);
	}

	public HiveServer1IntValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 150, 0);
	}
}
