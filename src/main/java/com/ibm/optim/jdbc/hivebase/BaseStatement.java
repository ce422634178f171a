package com.ibm.optim.jdbc.hivebase;

/**
 * What a statement and its results share: their connection and fetch size.
 */
public abstract class BaseStatement {

	public BaseImplConnection connection;

	/** The number of rows to fetch at a time; 0 leaves it to the driver. */
	public int fetchSize;
}
