package com.ibm.optim.jdbc.hivebase;

import com.ibm.optim.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;

/**
 * The bulk load of a connection.
 */
public class BaseBulkLoad implements DDBulkLoad {

	public BaseBulkLoad(Connection connection) {
	}
}
