/*
 * Holds a HiveServer2 timestamp column value with type code 168. It adds only the two
 * constructors, so reading and conversion come from HiveServer2Metadata.
 */
package com.ibm.optim.jdbc.hive.hiveServer2;

import com.ibm.optim.jdbc.hive.ColumnType;
import com.ibm.optim.jdbc.hive.HiveImplConnection;
import com.ibm.optim.jdbc.hive.HiveStatement2;
import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;

/**
 * A HiveServer2 timestamp value (type code 168), which comes as a string.
 */
public class HiveServer2Statement extends HiveServer2Metadata {

	public HiveServer2Statement(HiveStatement2 statement, ColumnType column) {
		super(statement, 168, column);
	}

	public HiveServer2Statement(HiveImplConnection connection, BaseImplResultSet resultSet) {
		super(connection, 168);
	}
}
