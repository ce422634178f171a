/*
 * Runs SQL against a server statement (BaseImplStatement) behind the JDBC PreparedStatement
 * interface. setSql sends the text through the connection's processSql and then a fresh parser,
 * and the parser's placeholder count sizes the parameter array. The setX methods fill that array,
 * and run() sends a copy of it as a single ParameterRow; the server's reply then becomes either a
 * BaseResultSet or a row count. cancel() can run on another thread while run() is blocked; the two
 * share the executing and cancelled flags under this object's lock, and cancel shortens the
 * socket's read timeout, which endExecution restores.
 */
package com.ibm.optim.jdbc.hivebase;

import java.math.BigDecimal;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Vector;

/**
 * The JDBC statement and prepared statement, over the statement of a server (BaseImplStatement).
 * Its SQL goes through the connection's processSql, then the connection's parser.
 */
public class BaseStatementHandle implements PreparedStatement {

	/**
	 * The handle that getConnection returns; its impl supplies the parser, the socket and the
	 * messages.
	 */
	private final BaseConnectionHandle connection;

	private final BaseImplStatement impl;

	private final Messages messages;

	/**
	 * One slot per placeholder, in order; a null slot is unset and makes run() fail. setSql
	 * resizes the array and clearParameters empties it.
	 */
	private ParameterValue[] parameters = new ParameterValue[0];

	/**
	 * The open result of the last run, or null; it is closed before each new run and by
	 * getMoreResults and close.
	 */
	private BaseResultSet result;

	/**
	 * The row count of the last run, or -1 when there is none or the run produced a result set.
	 */
	private int updateCount = -1;

	private boolean closed;

	/** Set while an execution runs, and by cancel() during one. */
	private boolean executing, cancelled;

	/** The socket's read timeout before cancel() shortened it. */
	private int timeout;

	/**
	 * A null sql leaves the statement unparsed with no parameters, so the text must come from
	 * execute(String) or one of its siblings.
	 */
	BaseStatementHandle(BaseConnectionHandle connection, BaseImplStatement impl, String sql) throws SQLException {
		this.connection = connection;
		this.impl = impl;
		messages = connection.impl.exceptions;
		if (null != sql) setSql(sql);
	}

	public BaseImplStatement getImplStatement() {
		return impl;
	}

	private void checkOpen() throws SQLException {
		if (closed) throw messages.createException(6003, new String[] {"statement"});
	}

	private void setSql(String sql) throws SQLException {
		checkOpen();
		// Each call gets a new parser, so nothing from a previous SQL text carries over to the
		// next.
		SqlStatement statement = connection.impl.createSqlParser();
		statement.parse(connection.processSql(sql));
		impl.setStatement(statement);
		// Any values bound for the previous text are dropped, because the new array has only null
		// slots.
		parameters = new ParameterValue[statement.getParameterCount()];
	}

	/**
	 * Also resets updateCount, so getUpdateCount returns -1 until the next run records a new
	 * count.
	 */
	private void closeResult() throws SQLException {
		if (null != result) result.close();
		result = null;
		updateCount = -1;
	}

	/**
	 * Runs the statement with the parameter values set. A cancel() during it makes the socket time
	 * out; the statement then reads the server's reply through processCancelResponse.
	 */
	private boolean run() throws SQLException {
		checkOpen();
		closeResult();
		// Every placeholder must be bound before anything is sent; for example, with 3
		// placeholders and the second unset, error 6005 names parameter 2.
		if (parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++)
				if (null == parameters[i]) throw messages.createException(6005, new String[] {Integer.toString(i + 1)});
			// The clone copies the array, so setX calls made after this point do not change the
			// row being sent.
			ParameterRow row = new ParameterRow(parameters.clone());
			impl.parameterRows = new Vector<ParameterRow>(Collections.singletonList(row));
			impl.addParameterRow(row);
		}
		// The flag is set under the lock that cancel() holds, so a cancel can act only once
		// execute is about to block.
		synchronized (this) {
			executing = true;
		}
		try {
			impl.execute();
		} catch (SQLException e) {
			// An error that no cancel() caused is passed on unchanged. After a cancel, the
			// server's reply to it must be read from the connection before error 6010 is reported.
			if (!endExecution()) throw e;
			impl.processCancelResponse();
			throw messages.createException(6010);
		}
		// Also needed on success, since a cancel() that arrives just as execute returns has
		// already shortened the timeout, and this restores it.
		endExecution();
		// A query type of 2 means the server returned rows. Any other type is treated as an
		// update, and its count comes from getRowCount.
		if (2 == impl.takeQueryType()) {
			BaseImplResultSet rows = (BaseImplResultSet) impl.createStatement();
			impl.attachStatement(rows);
			result = new BaseResultSet(this, rows, messages);
			return true;
		}
		updateCount = impl.getRowCount();
		return false;
	}

	/** Ends an execution; true when it was cancelled. */
	private synchronized boolean endExecution() throws SQLException {
		// Holding the lock while this reads and clears both flags means a late cancel() sees
		// executing false and does nothing.
		boolean wasCancelled = cancelled;
		executing = cancelled = false;
		// Puts back the timeout that cancel() saved; for example, a saved 30000 ms replaces the 1
		// ms that cancel set.
		if (wasCancelled) setTimeout(timeout);
		return wasCancelled;
	}

	/** Sets the socket's read timeout; returns the one before. */
	private int setTimeout(int milliseconds) throws SQLException {
		try {
			Socket socket = connection.impl.getSocket();
			int previous = socket.getSoTimeout();
			socket.setSoTimeout(milliseconds);
			return previous;
		} catch (SocketException e) {
			throw messages.createException(e);
		}
	}

	@Override
	public synchronized void cancel() throws SQLException {
		checkOpen();
		// Calling it twice during one execution does nothing the second time. Without this, the
		// second call would save 1 ms as the timeout to restore.
		if (!executing || cancelled) return;
		cancelled = true;
		// A timeout of 0 would mean waiting forever, so 1 ms is the shortest finite read timeout.
		// It makes the read blocked in execute fail almost at once, and the timeout from before is
		// kept for endExecution.
		timeout = setTimeout(1);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		setSql(sql);
		return run();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		setSql(sql);
		return executeQuery();
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		setSql(sql);
		return executeUpdate();
	}

	@Override
	public boolean execute() throws SQLException {
		return run();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// A statement that returned only a count fails with error 6008, and its count is still
		// kept for getUpdateCount.
		if (!run()) throw messages.createException(6008, new String[] {"did not return"});
		return result;
	}

	/** The count of rows changed, which Hive does not report: 0. */
	@Override
	public int executeUpdate() throws SQLException {
		// A statement that returned rows has its result closed before the error, so no open result
		// set is left behind.
		if (run()) {
			closeResult();
			throw messages.createException(6008, new String[] {"returned"});
		}
		// Turns a row count of -1 into 0; a count of 0 or more is returned as it is.
		return Math.max(updateCount, 0);
	}

	/** The columns of the statement's result, which the server describes without running it. */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return impl.describe(null);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return result;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		checkOpen();
		// Returns -1 while a result set is current, as JDBC expects, even though updateCount could
		// hold an older value.
		return null == result ? updateCount : -1;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		checkOpen();
		// The server is asked whether more results follow before the current result is closed.
		// Either way, afterwards getResultSet returns null and getUpdateCount returns -1.
		boolean more = impl.hasMoreResults();
		closeResult();
		return more;
	}

	@Override
	public void close() throws SQLException {
		// Calling close twice does nothing the second time. Because closed is set last, a failure
		// in closeCursor leaves the statement open, so close can be tried again.
		if (closed) return;
		closeResult();
		impl.closeCursor();
		closed = true;
	}

	public boolean isClosed() { return closed; }

	@Override
	public Connection getConnection() throws SQLException {
		checkOpen();
		return connection;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		// The value is stored on the server statement and is not checked here, so negative numbers
		// pass through.
		impl.fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException {
		checkOpen();
		return impl.fetchSize;
	}

	public void setMaxRows(int max) throws SQLException { throw Messages.notSupported(); }

	public int getMaxRows() throws SQLException { throw Messages.notSupported(); }

	public void setQueryTimeout(int seconds) throws SQLException { throw Messages.notSupported(); }

	public int getQueryTimeout() throws SQLException { throw Messages.notSupported(); }

	@Override
	public void addBatch() throws SQLException {
		if (!connection.impl.supportsBatches()) throw Messages.notSupported();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		if (!connection.impl.supportsBatches()) throw Messages.notSupported();
	}

	public int[] executeBatch() throws SQLException { throw Messages.notSupported(); }

	/**
	 * The statement never collects warnings, so it always reports none and there is nothing to
	 * clear.
	 */
	public SQLWarning getWarnings() throws SQLException { return null; }

	public void clearWarnings() throws SQLException {  }

	public void setEscapeProcessing(boolean enable) throws SQLException { throw Messages.notSupported(); }

	public int getResultSetType() throws SQLException { throw Messages.notSupported(); }

	public int getResultSetConcurrency() throws SQLException { throw Messages.notSupported(); }

	public int getFetchDirection() throws SQLException { throw Messages.notSupported(); }

	public int getMaxFieldSize() throws SQLException { throw Messages.notSupported(); }

	private void set(int index, int sqlType, Object value) throws SQLException {
		checkOpen();
		// Indexes are 1-based; with 3 placeholders, index 3 fills parameters[2] and index 4 fails
		// with error 6005.
		if (index < 1 || index > parameters.length) throw messages.createException(6005, new String[] {Integer.toString(index)});
		parameters[index - 1] = new ParameterValue(sqlType, value);
	}

	@Override
	public void clearParameters() throws SQLException {
		checkOpen();
		// Keeps the length but empties every slot, so a run without new values fails on parameter
		// 1.
		parameters = new ParameterValue[parameters.length];
	}

	@Override
	public void setNull(int index, int sqlType) throws SQLException {
		set(index, sqlType, null);
	}

	@Override
	public void setBoolean(int index, boolean x) throws SQLException {
		set(index, Types.BOOLEAN, x);
	}

	@Override
	public void setByte(int index, byte x) throws SQLException {
		set(index, Types.TINYINT, x);
	}

	@Override
	public void setShort(int index, short x) throws SQLException {
		set(index, Types.SMALLINT, x);
	}

	@Override
	public void setInt(int index, int x) throws SQLException {
		set(index, Types.INTEGER, x);
	}

	@Override
	public void setLong(int index, long x) throws SQLException {
		set(index, Types.BIGINT, x);
	}

	@Override
	public void setFloat(int index, float x) throws SQLException {
		set(index, Types.REAL, x);
	}

	@Override
	public void setDouble(int index, double x) throws SQLException {
		set(index, Types.DOUBLE, x);
	}

	@Override
	public void setBigDecimal(int index, BigDecimal x) throws SQLException {
		set(index, Types.DECIMAL, x);
	}

	@Override
	public void setString(int index, String x) throws SQLException {
		set(index, Types.VARCHAR, x);
	}

	@Override
	public void setBytes(int index, byte[] x) throws SQLException {
		set(index, Types.VARBINARY, x);
	}

	@Override
	public void setDate(int index, Date x) throws SQLException {
		set(index, Types.DATE, x);
	}

	@Override
	public void setTime(int index, Time x) throws SQLException {
		set(index, Types.TIME, x);
	}

	@Override
	public void setTimestamp(int index, Timestamp x) throws SQLException {
		set(index, Types.TIMESTAMP, x);
	}

	@Override
	public void setObject(int index, Object x, int targetSqlType) throws SQLException {
		set(index, targetSqlType, x);
	}

	/** The SQL type of x from its Java class; another class is JAVA_OBJECT. */
	@Override
	public void setObject(int index, Object x) throws SQLException {
		// The two arrays are parallel: classes[i] maps to types[i].
		Class<?>[] classes = {String.class, Integer.class, Long.class, Short.class, Byte.class, Boolean.class, Float.class,
			Double.class, BigDecimal.class, Date.class, Time.class, Timestamp.class, byte[].class};
		int[] types = {Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.BOOLEAN, Types.REAL,
			Types.DOUBLE, Types.DECIMAL, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARBINARY};
		// A null value becomes Types.NULL and skips the loop. A class not in the table stays
		// JAVA_OBJECT.
		int type = null == x ? Types.NULL : Types.JAVA_OBJECT;
		// The class must match exactly, so a subclass, such as one of BigDecimal, is typed
		// JAVA_OBJECT. The exact match also keeps Timestamp from being taken for one of its parent
		// classes.
		for (int i = 0; i < classes.length && null != x; i++)
			if (classes[i] == x.getClass()) type = types[i];
		set(index, type, x);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException { throw Messages.notSupported(); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Messages.notSupported(); }

	/**
	 * Each of the methods from here to the end of the class throws Messages.notSupported() and has
	 * no other effect.
	 */
	public void clearBatch() throws SQLException { throw Messages.notSupported(); }
	public void closeOnCompletion() throws SQLException { throw Messages.notSupported(); }
	public boolean execute(String p1, int[] p2) throws SQLException { throw Messages.notSupported(); }
	public boolean execute(String p1, String[] p2) throws SQLException { throw Messages.notSupported(); }
	public boolean execute(String p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public int executeUpdate(String p1, int[] p2) throws SQLException { throw Messages.notSupported(); }
	public int executeUpdate(String p1, String[] p2) throws SQLException { throw Messages.notSupported(); }
	public int executeUpdate(String p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ResultSet getGeneratedKeys() throws SQLException { throw Messages.notSupported(); }
	public boolean getMoreResults(int p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw Messages.notSupported(); }
	public int getResultSetHoldability() throws SQLException { throw Messages.notSupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw Messages.notSupported(); }
	public boolean isPoolable() throws SQLException { throw Messages.notSupported(); }
	public void setArray(int p1, java.sql.Array p2) throws SQLException { throw Messages.notSupported(); }
	public void setAsciiStream(int p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void setAsciiStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setAsciiStream(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void setBinaryStream(int p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void setBinaryStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setBinaryStream(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void setBlob(int p1, java.io.InputStream p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setBlob(int p1, java.io.InputStream p2) throws SQLException { throw Messages.notSupported(); }
	public void setBlob(int p1, java.sql.Blob p2) throws SQLException { throw Messages.notSupported(); }
	public void setCharacterStream(int p1, java.io.Reader p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public void setCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void setClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setClob(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void setClob(int p1, java.sql.Clob p2) throws SQLException { throw Messages.notSupported(); }
	public void setCursorName(String p1) throws SQLException { throw Messages.notSupported(); }
	public void setDate(int p1, java.sql.Date p2, java.util.Calendar p3) throws SQLException { throw Messages.notSupported(); }
	public void setFetchDirection(int p1) throws SQLException { throw Messages.notSupported(); }
	public void setMaxFieldSize(int p1) throws SQLException { throw Messages.notSupported(); }
	public void setNCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setNCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void setNClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw Messages.notSupported(); }
	public void setNClob(int p1, java.io.Reader p2) throws SQLException { throw Messages.notSupported(); }
	public void setNClob(int p1, java.sql.NClob p2) throws SQLException { throw Messages.notSupported(); }
	public void setNString(int p1, String p2) throws SQLException { throw Messages.notSupported(); }
	public void setNull(int p1, int p2, String p3) throws SQLException { throw Messages.notSupported(); }
	public void setObject(int p1, Object p2, int p3, int p4) throws SQLException { throw Messages.notSupported(); }
	public void setPoolable(boolean p1) throws SQLException { throw Messages.notSupported(); }
	public void setRef(int p1, java.sql.Ref p2) throws SQLException { throw Messages.notSupported(); }
	public void setRowId(int p1, java.sql.RowId p2) throws SQLException { throw Messages.notSupported(); }
	public void setSQLXML(int p1, java.sql.SQLXML p2) throws SQLException { throw Messages.notSupported(); }
	public void setTime(int p1, java.sql.Time p2, java.util.Calendar p3) throws SQLException { throw Messages.notSupported(); }
	public void setTimestamp(int p1, java.sql.Timestamp p2, java.util.Calendar p3) throws SQLException { throw Messages.notSupported(); }
	public void setURL(int p1, java.net.URL p2) throws SQLException { throw Messages.notSupported(); }
	public void setUnicodeStream(int p1, java.io.InputStream p2, int p3) throws SQLException { throw Messages.notSupported(); }
}
