package com.ibm.optim.jdbc.hive.hiveServer1;

import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer1 binary value (type code 153): the raw bytes of the field.
 */
public class HiveServer1BinaryValue extends HiveServer1Metadata {

	public HiveServer1BinaryValue(HiveStatement2 statement, ColumnType column) {
		super(statement, 153, column);
	}

	public HiveServer1BinaryValue(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 153);
	}
}
