package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.BytesValue;
import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 smallint or tinyint value (type code 156), as the text of its field.
 */
public class HiveServer1Parameters extends BytesValue {

	public HiveServer1Parameters(HiveStatement2 statement, ColumnType column) {
		super(statement, 156, column.sqlType);
	}

	public HiveServer1Parameters(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 156, 0);
	}
}
