package com.ibm.optim.jdbc.hivebase;

import java.sql.SQLException;
import java.util.List;

/**
 * The rows of a result. This class holds rows that the driver built itself (the results of
 * DatabaseMetaData); a subclass reads them from the server.
 */
public class BaseImplResultSet extends BaseStatement {

	private final ResultInfo columns;

	private final List<BaseValue[]> rows;

	private int row = -1;

	protected BaseImplResultSet() {
		this(null, null);
	}

	public BaseImplResultSet(ResultInfo columns, List<BaseValue[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public ResultInfo getMetaData() throws SQLException {
		return columns;
	}

	public boolean next() throws SQLException {
		return ++row < rows.size();
	}

	/** The value of column (from 1) in the current row. */
	public BaseValue getValue(int column) throws SQLException {
		return rows.get(row)[column - 1];
	}

	public void close() throws SQLException {
	}
}
