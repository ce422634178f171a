package com.ibm.optim.jdbc.hive;

import com.ibm.optim.jdbc.hivebase.BaseImplResultSet;
import com.ibm.optim.jdbc.hivebase.BaseValue;
import com.ibm.optim.jdbc.hivebase.ResultInfo;

import java.sql.SQLException;

/**
 * The rows of a statement's result, read through the statement's protocol. While this result
 * reads from the wire it is the connection's first candidate; while it makes a request it is
 * also the second, so that the request does not set its own rows aside (releaseResult).
 */
public class HiveStatement extends BaseImplResultSet {

	public HiveBaseProtocol serverImpl;

	public ResultInfo resultSet;

	/** True while the server may hold more rows than were fetched. */
	public boolean fetchPending = true;

	/** The rows fetched and not read yet. */
	int rowsInBatch;

	HiveStatement(HiveStatement2 statement) {
		connection = statement.connection;
	}

	@Override
	public ResultInfo getMetaData() {
		return resultSet;
	}

	@Override
	public boolean next() throws SQLException {
		HiveImplConnection hconn = (HiveImplConnection) connection;
		hconn.secondCandidate = this;
		try {
			if (0 == rowsInBatch) {
				if (!fetchPending) return false;
				rowsInBatch = serverImpl.fetchResults(fetchSize);
				if (0 == rowsInBatch) {
					fetchPending = false;
					return false;
				}
			}
			serverImpl.readRow(1 == rowsInBatch);
			rowsInBatch--;
			return true;
		} finally {
			hconn.secondCandidate = null;
		}
	}

	@Override
	public BaseValue getValue(int column) {
		return (BaseValue) ((ColumnType) resultSet.getColumn(column)).valueHandler;
	}

	/**
	 * Sets the rows left aside for another request: they are read into a buffer.
	 */
	public void releaseResult() throws SQLException {
		rowsInBatch = serverImpl.bufferRows(this, rowsInBatch);
	}

	/**
	 * Skips the rest of the rows on the wire and ends the query there; a result read from a buffer
	 * gives the wire back to the protocol. The query of a result that was set aside ends when its
	 * statement runs again.
	 */
	@Override
	public void close() throws SQLException {
		HiveImplConnection hconn = (HiveImplConnection) connection;
		hconn.secondCandidate = this;
		try {
			if (this == hconn.firstCandidate)
				serverImpl.discardRows(this, rowsInBatch, fetchSize, fetchPending);
			else if (1 == serverImpl.response.charCount)
				serverImpl.setResponse(serverImpl.response.wire.getReader());
		} finally {
			hconn.secondCandidate = null;
			rowsInBatch = 0;
			fetchPending = false;
		}
	}
}
