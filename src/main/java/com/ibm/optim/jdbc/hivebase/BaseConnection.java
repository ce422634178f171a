package com.ibm.optim.jdbc.hivebase;

/**
 * What every part of a connection reads: its message factory, its character set and the
 * database named when it was opened.
 */
public abstract class BaseConnection {

	public Messages exceptions;

	public ConversionOptions context;

	public String databaseName;
}
