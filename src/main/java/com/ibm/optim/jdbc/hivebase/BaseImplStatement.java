package com.ibm.optim.jdbc.hivebase;

import com.ibm.optim.hiveutil.FeatureInfo;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The server-specific side of a statement: the JDBC statement (BaseStatementHandle) gives it the
 * parsed SQL and the parameter values, runs it and asks it for its result.
 */
public abstract class BaseImplStatement extends BaseStatement {

	public SqlStatement sqlStatement;

	/** The parameter values for the next execution. */
	public Vector<ParameterRow> parameterRows;

	public void setStatement(SqlStatement command) throws SQLException {
		sqlStatement = command;
	}

	public abstract void addParameterRow(ParameterRow table) throws SQLException;

	public abstract void setPendingFetch() throws SQLException;

	public abstract void execute() throws SQLException;

	/** 2 when the statement returned a result set. */
	public abstract int takeQueryType() throws SQLException;

	/** The number of rows changed, or -1. */
	public abstract int getRowCount() throws SQLException;

	/** The columns of the result, finding them out without running the statement if needed. */
	public abstract ResultInfo describe(ResultInfo info) throws SQLException;

	/** Creates the result of the last execution. */
	public abstract BaseStatement createStatement() throws SQLException;

	/** Makes a result created by createStatement the one that reads the rows. */
	public abstract void attachStatement(BaseStatement statement) throws SQLException;

	public abstract BaseStatement createMetaDataStatement(int i) throws SQLException;

	public abstract boolean hasMoreResults();

	public abstract void closeCursor() throws SQLException;

	/** Reads the reply of an execution that was cancelled. */
	public abstract void processCancelResponse() throws SQLException;

	public abstract void readOutputParameters() throws SQLException;

	public abstract ResultInfo getParameterInfo() throws SQLException;

	public abstract int getIsolationLevel(String level);

	public abstract boolean supportsLobFetchMode();

	public abstract boolean supportsLobInputMode();

	public abstract boolean isSupported(FeatureInfo feature);

	public boolean isReusable() {
		return false;
	}
}
