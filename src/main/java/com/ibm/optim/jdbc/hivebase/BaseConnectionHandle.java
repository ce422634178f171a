/*
 * Implements java.sql.Connection by checking its own open and auto-commit state and passing the
 * work to a BaseImplConnection. The constructor first wires the implementation to the driver,
 * options, message factory, database name and this handle, then picks the character set and calls
 * open; it closes the socket if either step throws. Statements are made by the implementation and
 * wrapped in BaseStatementHandle, and metadata is built once and kept. Most JDBC features beyond
 * these throw Messages.notSupported.
 */
package com.ibm.optim.jdbc.hivebase;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ClientInfoStatus;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

/**
 * The JDBC connection, over the connection of a server (BaseImplConnection).
 */
public class BaseConnectionHandle implements Connection {

	/**
	 * The server-specific connection; calls that reach the server go through it.
	 */
	final BaseImplConnection impl;

	/**
	 * Set once by close and never cleared; checkOpen tests it.
	 */
	private boolean closed;

	/**
	 * Kept only here and starts on; setAutoCommit changes it only when the implementation ignores
	 * auto-commit and its commit mode allows the new value.
	 */
	private boolean autoCommit = true;

	/**
	 * Created on the first getMetaData call and reused after that.
	 */
	private DatabaseMetaData metaData;

	BaseConnectionHandle(BaseDriver driver, BaseImplConnection impl, ConnectionOptions options) throws SQLException {
		this.impl = impl;
		// These fields are filled before getServerCharset and open run, so they are in place when
		// the implementation's code first runs. baseConnection is what its DatabaseMetaData
		// returns from getConnection.
		impl.driver = driver;
		impl.connectionProperties = options;
		impl.exceptions = new Messages();
		impl.databaseName = options.getProperty("DATABASENAME");
		impl.baseConnection = this;
		try {
			String charset = impl.getServerCharset();
			// A null server charset means UTF-8. An unknown name makes Charset.forName throw an
			// unchecked exception, which the catch below handles like any other failure.
			impl.context = new ConversionOptions(null == charset ? StandardCharsets.UTF_8 : Charset.forName(charset));
			impl.open();
		} catch (SQLException | RuntimeException e) {
			// The socket is closed before rethrowing, so a failed open leaves no socket behind;
			// createException wraps both checked and unchecked causes.
			closeSocket();
			throw impl.exceptions.createException(e);
		}
		// Cleared only after open has returned, so opening stays true for the whole of open.
		impl.opening = false;
	}

	/**
	 * Closes the implementation's socket if it has one and swallows any failure, since it runs on
	 * error paths and from close.
	 */
	private void closeSocket() {
		try {
			Socket socket = impl.getSocket();
			if (null != socket) socket.close();
		} catch (IOException | RuntimeException e) {
			// the connection is closed either way
		}
	}

	private void checkOpen() throws SQLException {
		// Error 6003, with the word connection as its argument.
		if (closed) throw impl.exceptions.createException(6003, new String[] {"connection"});
	}

	private BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		checkOpen();
		// Only read-only concurrency and the result set types the implementation supports get
		// through. The check comes first, so an unsupported request fails before checkConnection
		// runs.
		if (ResultSet.CONCUR_READ_ONLY != resultSetConcurrency || !impl.supportsResultSetType(resultSetType)) throw Messages.notSupported();
		impl.checkConnection();
		BaseImplStatement statement = impl.createImplStatement(resultSetType, resultSetConcurrency);
		// Ties the new statement to this connection's implementation before any handle uses it.
		statement.connection = impl;
		return statement;
	}

	/** The SQL as the server takes it. */
	String processSql(String sql) throws SQLException {
		BaseSql target = new BaseSql(sql);
		// A fresh BaseSql is the source and target is the destination; with the base processSql,
		// target.text becomes translateSql of sql.
		impl.processSql(new BaseSql(sql), target);
		return target.text;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Uses the same defaults as prepareStatement(String): forward-only and read-only.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// A null SQL marks a plain statement; prepareStatement passes its text to the same handle
		// class.
		return new BaseStatementHandle(this, createImplStatement(resultSetType, resultSetConcurrency), null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new BaseStatementHandle(this, createImplStatement(resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		// Returns the SQL as it would be sent, without running it.
		return processSql(sql);
	}

	/**
	 * Auto-commit is a setting of the driver alone (ignoresAutoCommit), which getCommitMode allows.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		// Bit 1 of getCommitMode allows turning auto-commit on and bit 2 allows turning it off.
		// For example, with mode 2, setAutoCommit(false) passes (2 & 2 = 2) but
		// setAutoCommit(true) fails (2 & 1 = 0). Any call fails when ignoresAutoCommit is false.
		if (!impl.ignoresAutoCommit() || 0 == (impl.getCommitMode() & (autoCommit ? 1 : 2))) throw Messages.notSupported();
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return autoCommit;
	}

	@Override
	public void commit() throws SQLException {
		checkOpen();
		// In auto-commit mode, the implementation's checkTransactionMode runs first and can throw
		// before the commit is attempted.
		if (autoCommit) impl.checkTransactionMode();
		impl.commitTransaction();
	}

	@Override
	public void rollback() throws SQLException {
		checkOpen();
		if (autoCommit) impl.checkTransactionMode();
		impl.rollbackTransaction();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		impl.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		return impl.getTransactionIsolation();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		// The driver must build the metadata results itself; this check runs on every call, even
		// after metaData is cached.
		if (!impl.usesLocalMetadata()) throw Messages.notSupported();
		if (null == metaData) metaData = impl.createMetaData();
		return metaData;
	}

	/** The database (schema) that the connection works in. */
	@Override
	public String getSchema() throws SQLException {
		checkOpen();
		// Returns the database name taken from the DATABASENAME property in the constructor,
		// unless the implementation overrides getDatabaseName.
		return impl.getDatabaseName();
	}

	/**
	 * Catalogs are not supported here, and getCatalogs in the metadata returns no rows.
	 */
	public String getCatalog() throws SQLException { throw Messages.notSupported(); }

	public void setCatalog(String catalog) throws SQLException { throw Messages.notSupported(); }

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The implementation's SQLException becomes the SQLClientInfoException this method must
		// throw. It keeps the message, SQLState and cause, with an empty map of failed properties.
		try {
			impl.setClientInfoValue(name, value);
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), Collections.<String, ClientInfoStatus>emptyMap(), e);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			impl.setClientInfoProperties(properties);
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), Collections.<String, ClientInfoStatus>emptyMap(), e);
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		checkOpen();
		return impl.getClientInfo(name);
	}

	@Override
	public void close() throws SQLException {
		// A second close returns at once. closed is set before closeTransaction, so the handle
		// counts as closed even if that call throws, and the finally block closes the socket in
		// that case too.
		if (closed) return;
		closed = true;
		try {
			impl.closeTransaction();
		} finally {
			closeSocket();
		}
	}

	/**
	 * Reads the flag only; it does not ask the server.
	 */
	public boolean isClosed() { return closed; }

	public boolean isValid(int timeout) throws SQLException { throw Messages.notSupported(); }

	public boolean isReadOnly() throws SQLException { throw Messages.notSupported(); }

	public void setReadOnly(boolean readOnly) throws SQLException { throw Messages.notSupported(); }

	/**
	 * Returns null: no warnings are collected.
	 */
	public SQLWarning getWarnings() throws SQLException { return null; }

	public void clearWarnings() throws SQLException {  }

	public int getHoldability() throws SQLException { throw Messages.notSupported(); }

	public <T> T unwrap(Class<T> iface) throws SQLException { throw Messages.notSupported(); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Messages.notSupported(); }

	/**
	 * The methods from here to the end throw Messages.notSupported. Among them are the no-argument
	 * getClientInfo, setSchema and every prepareCall form, while getClientInfo(String) and
	 * getSchema answer.
	 */
	public void abort(java.util.concurrent.Executor p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Array createArrayOf(String p1, Object[] p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Blob createBlob() throws SQLException { throw Messages.notSupported(); }
	public java.sql.Clob createClob() throws SQLException { throw Messages.notSupported(); }
	public java.sql.NClob createNClob() throws SQLException { throw Messages.notSupported(); }
	public java.sql.SQLXML createSQLXML() throws SQLException { throw Messages.notSupported(); }
	public java.sql.Statement createStatement(int p1, int p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Struct createStruct(String p1, Object[] p2) throws SQLException { throw Messages.notSupported(); }
	public java.util.Properties getClientInfo() throws SQLException { throw Messages.notSupported(); }
	public int getNetworkTimeout() throws SQLException { throw Messages.notSupported(); }
	public java.util.Map getTypeMap() throws SQLException { throw Messages.notSupported(); }
	public java.sql.CallableStatement prepareCall(String p1, int p2, int p3, int p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.CallableStatement prepareCall(String p1, int p2, int p3) throws SQLException { throw Messages.notSupported(); }
	public java.sql.CallableStatement prepareCall(String p1) throws SQLException { throw Messages.notSupported(); }
	public java.sql.PreparedStatement prepareStatement(String p1, int[] p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.PreparedStatement prepareStatement(String p1, String[] p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.PreparedStatement prepareStatement(String p1, int p2, int p3, int p4) throws SQLException { throw Messages.notSupported(); }
	public java.sql.PreparedStatement prepareStatement(String p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public void releaseSavepoint(java.sql.Savepoint p1) throws SQLException { throw Messages.notSupported(); }
	public void rollback(java.sql.Savepoint p1) throws SQLException { throw Messages.notSupported(); }
	public void setHoldability(int p1) throws SQLException { throw Messages.notSupported(); }
	public void setNetworkTimeout(java.util.concurrent.Executor p1, int p2) throws SQLException { throw Messages.notSupported(); }
	public java.sql.Savepoint setSavepoint() throws SQLException { throw Messages.notSupported(); }
	public java.sql.Savepoint setSavepoint(String p1) throws SQLException { throw Messages.notSupported(); }
	public void setSchema(String p1) throws SQLException { throw Messages.notSupported(); }
	public void setTypeMap(java.util.Map p1) throws SQLException { throw Messages.notSupported(); }
}
