package com.ibm.optim.jdbc.hivebase;

/**
 * The SQL text of a statement on its way to the server (BaseImplConnection.processSql).
 */
public class BaseSql {

	public String text;

	public BaseSql(String text) {
		this.text = text;
	}
}
