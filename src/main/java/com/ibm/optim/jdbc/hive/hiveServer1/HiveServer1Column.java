package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 float value (type code 155), as the text of its field.
 */
public class HiveServer1Column extends BytesValue {

	public HiveServer1Column(HiveStatement2 statement, ColumnType column) {
		super(statement, 155, column.sqlType);
	}

	public HiveServer1Column(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 155, 0);
	}
}
